// Stand-in for ilike voicerecorder's PathUtil: the voice folder prefix, unset until a caller sets it.
package com.ilike.voicerecorder.utils;

public class PathUtil {
    public static String pathPrefix;
}
