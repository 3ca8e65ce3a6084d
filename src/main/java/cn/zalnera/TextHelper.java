/*
 * Prefixes paths with AppConfig2.serverUrl; concat builds an invite query string from a uid and
 * sign.
 */
package cn.zalnera;

public class TextHelper {
  public static final String wrap(String input) {
    return RequestFactory.concat(AppConfig2.serverUrl, input, "");
  }

  public static String concat(String str1, String str2) {
    return wrap("invite?uid=") + str1 + "&sign=" + str2;
  }
}
