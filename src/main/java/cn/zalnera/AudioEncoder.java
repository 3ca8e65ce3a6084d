/*
 * Loads the lamemp3 native library at class initialization and declares its two-path native
 * conversion.
 */
package cn.zalnera;

public class AudioEncoder {

	static {
		System.loadLibrary("lamemp3");
	}

	public static native boolean convertPCMtoMP3(String pcmPath, String mp3Path);

}
