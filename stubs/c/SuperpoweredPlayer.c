/*
 * Stand-in for the native audio engine libSuperpoweredPlayer.so and its output device: the same JNI
 * entry points as the Java side declares, no sound. It keeps the state that the player would have
 * (the file that plays, playing or paused, ended once stopped, volume, speed, output parameters).
 */
#include <jni.h>
#include <string.h>

static int g_sampleRate = 0, g_bufferSize = 0;
static char g_filePath[4096];
static int g_playing = 0, g_ended = 1;
static float g_volume = 1.0f, g_speed = 1.0f;

JNIEXPORT void JNICALL Java_dk_velvatec_bct_shared_app_SharedApplication_sppSetPlaybackParameters(JNIEnv *env, jobject thiz, jint samplerate, jint buffersize) {
    g_sampleRate = samplerate;
    g_bufferSize = buffersize;
}

JNIEXPORT void JNICALL Java_dk_velvatec_bct_shared_model_AudioEngine_sppPlay(JNIEnv *env, jobject thiz, jstring filePath) {
    const char *path = (*env)->GetStringUTFChars(env, filePath, 0);
    strncpy(g_filePath, path, sizeof(g_filePath) - 1);
    (*env)->ReleaseStringUTFChars(env, filePath, path);
    g_playing = 1;
    g_ended = 0;
}

JNIEXPORT void JNICALL Java_dk_velvatec_bct_shared_model_AudioEngine_sppTogglePlayback(JNIEnv *env, jobject thiz) {
    if (!g_ended) {
        g_playing = !g_playing;
    }
}

JNIEXPORT void JNICALL Java_dk_velvatec_bct_shared_model_AudioEngine_sppStop(JNIEnv *env, jobject thiz) {
    g_playing = 0;
    g_ended = 1;
    g_filePath[0] = 0;
}

JNIEXPORT void JNICALL Java_dk_velvatec_bct_shared_model_AudioEngine_sppSetVolume(JNIEnv *env, jobject thiz, jfloat volume) {
    g_volume = volume;
}

JNIEXPORT void JNICALL Java_dk_velvatec_bct_shared_model_AudioEngine_sppSetSpeed(JNIEnv *env, jobject thiz, jfloat speed) {
    g_speed = speed;
}

JNIEXPORT jboolean JNICALL Java_dk_velvatec_bct_shared_model_AudioEngine_sppIsPlaybackEnded(JNIEnv *env, jobject thiz) {
    return g_ended ? JNI_TRUE : JNI_FALSE;
}
