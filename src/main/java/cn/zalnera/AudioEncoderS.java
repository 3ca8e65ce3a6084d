/*
 * Loads the lamemp3_s native library at class initialization and declares its two-path conversion.
 */
package cn.zalnera;

public class AudioEncoderS {

	static {
		System.loadLibrary("lamemp3_s");
	}

	public static native boolean convertPCMtoMP3(String pcmPath, String mp3Path);

}
