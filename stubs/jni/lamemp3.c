/* Stands in for the app's native liblamemp3 / liblamemp3_s: PCM file to MP3 file through Debian's libmp3lame. */
#include <jni.h>
#include <stdio.h>
#include <lame/lame.h>

/* Built twice: liblamemp3 for the recorder's 44.1 kHz stereo PCM, liblamemp3_s (SPEECH) for the speech recogniser's 16 kHz mono PCM. */
#ifdef SPEECH
#define RATE 16000
#define CHANNELS 1
#define FUNC Java_cn_zalnera_AudioEncoderS_convertPCMtoMP3
#else
#define RATE 44100
#define CHANNELS 2
#define FUNC Java_cn_zalnera_AudioEncoder_convertPCMtoMP3
#endif

static int convert(const char *pcm_path, const char *mp3_path) {
    FILE *in = fopen(pcm_path, "rb");
    if (!in) return 0;
    FILE *out = fopen(mp3_path, "wb");
    if (!out) { fclose(in); return 0; }
    lame_t lame = lame_init();
    lame_set_in_samplerate(lame, RATE);
    lame_set_num_channels(lame, CHANNELS);
    lame_set_mode(lame, CHANNELS == 1 ? MONO : JOINT_STEREO);
    lame_set_quality(lame, 5);
    if (lame_init_params(lame) < 0) { lame_close(lame); fclose(in); fclose(out); return 0; }
    short pcm[8192];
    unsigned char mp3[8192 * 2 + 7200];
    size_t n;
    while ((n = fread(pcm, sizeof(short) * CHANNELS, 8192 / CHANNELS, in)) > 0) {
        int bytes = CHANNELS == 1
            ? lame_encode_buffer(lame, pcm, pcm, (int) n, mp3, sizeof(mp3))
            : lame_encode_buffer_interleaved(lame, pcm, (int) n, mp3, sizeof(mp3));
        if (bytes > 0) fwrite(mp3, 1, (size_t) bytes, out);
    }
    int bytes = lame_encode_flush(lame, mp3, sizeof(mp3));
    if (bytes > 0) fwrite(mp3, 1, (size_t) bytes, out);
    lame_close(lame);
    fclose(in);
    fclose(out);
    return 1;
}

JNIEXPORT jboolean JNICALL FUNC(JNIEnv *env, jclass cls, jstring pcm, jstring mp3) {
    const char *pcm_path = (*env)->GetStringUTFChars(env, pcm, NULL);
    const char *mp3_path = (*env)->GetStringUTFChars(env, mp3, NULL);
    int ok = convert(pcm_path, mp3_path);
    (*env)->ReleaseStringUTFChars(env, pcm, pcm_path);
    (*env)->ReleaseStringUTFChars(env, mp3, mp3_path);
    return ok ? JNI_TRUE : JNI_FALSE;
}
