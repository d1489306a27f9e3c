/*
 * Stand-in for the native renderer and tracker libImageTargets.so (the native methods of
 * ImageTargets, ImageTargetsRenderer and Min3dMD2Loader). Nothing is drawn: it keeps the
 * animation state the Java side reads. A scenario is groups of four ints (model, SF, EF, FPS);
 * a model plays its groups in order, each from SF up to EF (EF -1 plays on without end);
 * models a scenario does not name keep their frame. objAnisSizeData only gives the model count.
 * The target is always found and sits at the screen centre, 1 unit = 1 pixel, y up.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <unistd.h>

#define MAXM 64          /* models */
#define MAXG 512         /* groups in a scenario */
#define OPENING_MS 2000  /* the opening animation: 40 frames at 20 fps */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int scrW, scrH, nModels; /* models named by initApplicationNative */
static int opening, running = 1, finished;
static long long openingMs;
static int grp[MAXG][4], ngrp;
static int endGrp[MAXG][4], nEnd;
static int cur[MAXM];           /* running group of each model, -1 = none or done */
static int frame[MAXM];
static long long elapsed[MAXM]; /* ms spent in the running group */

static int nextGroup(int m, int from)
{
    int g;
    for (g = from; g < ngrp; g++)
        if (grp[g][0] == m) return g;
    return -1;
}

static void loadScenario(int src[][4], int n)
{
    int m;
    memcpy(grp, src, sizeof(int) * 4 * n);
    ngrp = n;
    for (m = 0; m < nModels; m++) {
        cur[m] = nextGroup(m, 0);
        elapsed[m] = 0;
        if (cur[m] >= 0) frame[m] = grp[cur[m]][1];
    }
}

static int copyGroups(JNIEnv *env, jintArray arr, int dst[][4])
{
    jint *v;
    int i, n;
    if (arr == NULL) return 0;
    n = (*env)->GetArrayLength(env, arr) / 4;
    if (n > MAXG) n = MAXG;
    v = (*env)->GetIntArrayElements(env, arr, NULL);
    for (i = 0; i < n * 4; i++) dst[i / 4][i % 4] = v[i];
    (*env)->ReleaseIntArrayElements(env, arr, v, JNI_ABORT);
    return n;
}

/* Moves every model on by dt ms; true when no model is still playing. */
static int advance(long long dt)
{
    int m, g, done = 1;
    for (m = 0; m < nModels; m++) {
        long long f;
        int fps;
        g = cur[m];
        if (g < 0) continue;
        fps = grp[g][3] > 0 ? grp[g][3] : 10;
        elapsed[m] += dt;
        f = grp[g][1] + elapsed[m] * fps / 1000;
        if (grp[g][2] >= 0 && f >= grp[g][2]) {
            /* EF shows for this frame; the model's next group starts on the next one. */
            frame[m] = grp[g][2];
            cur[m] = nextGroup(m, g + 1);
            elapsed[m] = 0;
            if (cur[m] >= 0) done = 0;
        } else {
            frame[m] = (int) f;
            done = 0;
        }
    }
    return done;
}

/* ---- ImageTargets ---- */

JNIEXPORT void JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargets_setActivityPortraitMode(JNIEnv *env, jobject o, jboolean p) {}

JNIEXPORT jboolean JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargets_checkTouched(JNIEnv *env, jobject o,
        jboolean isNewTouchModel, jfloat touchX, jfloat touchY, jfloat x, jfloat y, jfloat z, jfloat r,
        jfloat rx, jfloat ry, jfloat rz, jfloat px, jfloat py, jfloat pz)
{
    float dx, dy;
    if (isNewTouchModel) {
        /* The newer model: an ellipse with radii (rx, ry) about (x + px, y + py); z is
         * dropped by the projection. Only the older model has a default radius. */
        if (rx <= 0 || ry <= 0) return JNI_FALSE;
        dx = (touchX - (scrW / 2.0f + x + px)) / rx;
        dy = (touchY - (scrH / 2.0f - (y + py))) / ry;
        return dx * dx + dy * dy <= 1.0f;
    }
    if (r <= 0) r = 40;  /* the older model: a circle of radius r about (x, y) */
    dx = touchX - (scrW / 2.0f + x);
    dy = touchY - (scrH / 2.0f - y);
    return dx * dx + dy * dy <= r * r;
}

JNIEXPORT void JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargets_initApplicationNative(JNIEnv *env, jobject o,
        jint width, jint height, jintArray objAnisSizeData, jboolean isOpenAnimation)
{
    int m;
    pthread_mutex_lock(&lock);
    scrW = width;
    scrH = height;
    nModels = objAnisSizeData == NULL ? 0 : (*env)->GetArrayLength(env, objAnisSizeData);
    if (nModels > MAXM) nModels = MAXM;
    opening = isOpenAnimation;
    openingMs = 0;
    running = 1;
    finished = 0;
    ngrp = nEnd = 0;
    for (m = 0; m < MAXM; m++) { cur[m] = -1; frame[m] = 0; }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargets_deinitApplicationNative(JNIEnv *env, jobject o) {}
JNIEXPORT void JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargets_startCamera(JNIEnv *env, jobject o, jint camera) {}
JNIEXPORT void JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargets_stopCamera(JNIEnv *env, jobject o) {}
JNIEXPORT void JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargets_setProjectionMatrix(JNIEnv *env, jobject o) {}
JNIEXPORT jint JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargets_initTracker(JNIEnv *env, jobject o) { return 1; }

JNIEXPORT jint JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargets_loadTrackerData(JNIEnv *env, jobject o, jstring path)
{
    const char *p;
    int ok;
    if (path == NULL) return 0;
    p = (*env)->GetStringUTFChars(env, path, NULL);
    ok = access(p, R_OK) == 0;
    (*env)->ReleaseStringUTFChars(env, path, p);
    return ok;
}

JNIEXPORT void JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargets_deinitTracker(JNIEnv *env, jobject o) {}
JNIEXPORT void JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargets_destroyTrackerData(JNIEnv *env, jobject o) {}

/* Replaces the running scenario at once (the callers only use the instant change). endAnis,
 * when given, follows once every model has reached its end frame. */
JNIEXPORT void JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargets_setScenarios(JNIEnv *env, jobject o,
        jint type, jintArray changeToAnis, jintArray endAnis)
{
    static int tmp[MAXG][4];
    int n;
    pthread_mutex_lock(&lock);
    n = copyGroups(env, changeToAnis, tmp);
    nEnd = copyGroups(env, endAnis, endGrp);
    loadScenario(tmp, n);
    finished = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargets_disableAnime(JNIEnv *env, jobject o, jint nowPage) {}

JNIEXPORT void JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargets_setAnimationRunning(JNIEnv *env, jobject o, jboolean isRunning)
{
    running = isRunning;
}

JNIEXPORT jboolean JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargets_activateFlash(JNIEnv *env, jobject o, jboolean flash) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargets_autofocus(JNIEnv *env, jobject o) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargets_setFocusMode(JNIEnv *env, jobject o, jint mode) { return JNI_TRUE; }
JNIEXPORT void JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargets_onQCARInitializedNative(JNIEnv *env, jobject o) {}
JNIEXPORT void JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargets_initialTpmTpi(JNIEnv *env, jobject o,
        jint anisIndex, jintArray ptmSet, jintArray ptiSet) {}

/* ---- ImageTargetsRenderer ---- */

JNIEXPORT void JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargetsRenderer_setStatus(JNIEnv *env, jobject o, jint sourceId, jint status) {}
JNIEXPORT jint JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargetsRenderer_getVideoTextureID(JNIEnv *env, jobject o, jint videoIndex) { return 1 + videoIndex; }

JNIEXPORT jint JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargetsRenderer_getCurrentFrameIndexByAnis(JNIEnv *env, jobject o, jint anisIndex)
{
    int f;
    if (anisIndex < 0 || anisIndex >= nModels) return -1;
    pthread_mutex_lock(&lock);
    f = frame[anisIndex];
    pthread_mutex_unlock(&lock);
    return f;
}

JNIEXPORT jint JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargetsRenderer_getCurrentFrameIndex(JNIEnv *env, jobject o)
{
    return Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargetsRenderer_getCurrentFrameIndexByAnis(env, o, 0);
}

JNIEXPORT void JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargetsRenderer_initRendering(JNIEnv *env, jobject o) {}
JNIEXPORT void JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargetsRenderer_updateRendering(JNIEnv *env, jobject o, jint w, jint h) {}

/* timeMs is the time since the previous frame. The opening animation plays first; the models
 * move only after it. */
JNIEXPORT jboolean JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargetsRenderer_renderFrame(JNIEnv *env, jobject o, jint timeMs)
{
    pthread_mutex_lock(&lock);
    if (running) {
        if (opening) {
            openingMs += timeMs;
            if (openingMs >= OPENING_MS) opening = 0;
        } else if (advance(timeMs)) {
            finished = 1;
            if (nEnd > 0) {
                loadScenario(endGrp, nEnd);
                nEnd = 0;
            }
        }
    }
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargetsRenderer_isOpeningAnime(JNIEnv *env, jobject o) { return opening; }
JNIEXPORT jboolean JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargetsRenderer_isActionFinished(JNIEnv *env, jobject o) { return finished; }
JNIEXPORT void JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargetsRenderer_resetActionFinished(JNIEnv *env, jobject o) { finished = 0; }
JNIEXPORT void JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargetsRenderer_updateTimeMappingTexture(JNIEnv *env, jobject o, jint anisIndex) {}
JNIEXPORT void JNICALL Java_com_qualcomm_QCARSamples_ImageTargets_ImageTargetsRenderer_setVideoDimensions(JNIEnv *env, jobject o,
        jint videoTextureIndex, jfloat videoWidth, jfloat videoHeight, jfloatArray textureCoords) {}

/* ---- Min3dMD2Loader ---- */

JNIEXPORT void JNICALL Java_tw_garnetix_visionlens_Min3dMD2Loader_loadOpeningTexture(JNIEnv *env, jobject o, jobject bitmap) {}
JNIEXPORT void JNICALL Java_tw_garnetix_visionlens_Min3dMD2Loader_loadTexture(JNIEnv *env, jobject o, jint eksIndex, jint sIndex, jobject bitmap) {}
JNIEXPORT void JNICALL Java_tw_garnetix_visionlens_Min3dMD2Loader_initialOpeningAnimeModelData(JNIEnv *env, jobject o, jint pgmIndex, jint atype, jint i) {}
JNIEXPORT void JNICALL Java_tw_garnetix_visionlens_Min3dMD2Loader_initialAnimeModelData(JNIEnv *env, jobject o, jint eksIndex, jint sIndex, jint atype, jint i) {}
JNIEXPORT void JNICALL Java_tw_garnetix_visionlens_Min3dMD2Loader_loadOpeningAnimeModel(JNIEnv *env, jobject o, jint pgmIndex, jstring filePath) {}
JNIEXPORT void JNICALL Java_tw_garnetix_visionlens_Min3dMD2Loader_loadAnimeModel(JNIEnv *env, jobject o, jint eksIndex, jint sIndex, jstring filePath) {}
