package cn.zalnera;

import support.outline.text.builder.RequestFactory;

public class TextHelper {
  public static final String wrap(String input) {
    return RequestFactory.concat("", input, "");
  }

  public static String concat(String str1, String str2) {
    return "" + str1 + "" + str2;
  }
}
