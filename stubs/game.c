/*
 * Stand-in for the native game library libGame.so (the game's engine and renderer), which is not
 * rebuilt here. It has every native method of the glue classes. Each call writes one trace line
 * with its arguments, to the file that GAME_TRACE names or else to stderr, and keeps plain state
 * only: handles are fresh numbers, nothing is drawn, loaded or played.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define BEST_SCORE 4200
#define FN(ret, cls, name, ...) JNIEXPORT ret JNICALL \
	Java_com_zenlanex_stardunk_glue_##cls##_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)

static pthread_mutex_t traceLock = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t loopLock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t loopStopped = PTHREAD_COND_INITIALIZER;
static FILE *out;
static int handles, gameView, inMainMenu, friendCodeEntered, loopRunning;

static void trace(const char *format, ...) {
	va_list args;
	pthread_mutex_lock(&traceLock);
	if (!out) {
		const char *path = getenv("GAME_TRACE");
		out = path ? fopen(path, "a") : NULL;
		if (!out) {
			out = stderr;
		}
	}
	va_start(args, format);
	vfprintf(out, format, args);
	va_end(args);
	fputc('\n', out);
	fflush(out);
	pthread_mutex_unlock(&traceLock);
}

static int fresh(void) {
	return __sync_add_and_fetch(&handles, 1);
}

/* Copies a Java string into buf; null becomes "null". */
static const char *text(JNIEnv *env, jstring s, char *buf, size_t size) {
	if (!s) {
		return "null";
	}
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return buf;
}

static void setGameView(JNIEnv *env, jobject renderer, int view) {
	jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, renderer), "gameViewPtr", "I");
	(*env)->SetIntField(env, renderer, field, view);
	gameView = view;
}

/* Renderer */
FN(void, Renderer, initNative) { trace("initNative"); }
FN(void, Renderer, touchesBegan, jfloat x, jfloat y) { trace("touchesBegan %g %g", x, y); }
FN(void, Renderer, touchesMoved, jfloat x, jfloat y) { trace("touchesMoved %g %g", x, y); }
FN(void, Renderer, touchesEnded, jfloat x, jfloat y) { trace("touchesEnded %g %g", x, y); }

FN(void, Renderer, initialize, jint loader, jint width, jint height, jstring version, jboolean use16) {
	char v[64];
	inMainMenu = friendCodeEntered = 0;
	setGameView(env, self, fresh());
	trace("initialize %d %d %d %s %s", loader, width, height, text(env, version, v, sizeof v),
			use16 ? "true" : "false");
}

FN(void, Renderer, renderView) { trace("renderView"); }

FN(void, Renderer, disposeView) {
	setGameView(env, self, 0);
	trace("disposeView");
}

FN(void, Renderer, back0) { trace("back0"); }

FN(jboolean, Renderer, isInMainMenu) {
	trace("isInMainMenu");
	return inMainMenu;
}

FN(void, Renderer, showMainMenu0) {
	inMainMenu = 1;
	trace("showMainMenu0");
}

FN(void, Renderer, onAlertBoxResult0, jint id, jint button, jint whichButtons) {
	trace("onAlertBoxResult0 %d %d %d", id, button, whichButtons);
}

FN(void, Renderer, loadGameResources, jint loader) { trace("loadGameResources %d", loader); }
FN(void, Renderer, restoreContext, jint loader) { trace("restoreContext %d", loader); }

FN(jboolean, Renderer, isFriendCodeEntered0) {
	trace("isFriendCodeEntered0");
	return friendCodeEntered;
}

FN(void, Renderer, sendStarCode0, jstring code) {
	char c[64];
	friendCodeEntered = code && (*env)->GetStringLength(env, code) > 0;
	trace("sendStarCode0 %s", text(env, code, c, sizeof c));
}

FN(void, Renderer, updateTapPoints0, jint points) { trace("updateTapPoints0 %d", points); }
FN(void, Renderer, updateFeatures0) { trace("updateFeatures0"); }
FN(void, Renderer, openStarShop0) { trace("openStarShop0"); }

FN(jstring, Renderer, getStarCode0) {
	char code[32];
	snprintf(code, sizeof code, "STAR-%d", gameView);
	trace("getStarCode0");
	return (*env)->NewStringUTF(env, code);
}

FN(jint, Renderer, getBestScore0) {
	trace("getBestScore0");
	return BEST_SCORE;
}

static jstring scoreText(JNIEnv *env, const char *call, const char *format) {
	char body[64];
	snprintf(body, sizeof body, format, BEST_SCORE);
	trace("%s", call);
	return (*env)->NewStringUTF(env, body);
}

FN(jstring, Renderer, getFacebookFeedBody0) {
	return scoreText(env, "getFacebookFeedBody0", "My best score is %d points.");
}

FN(jstring, Renderer, getTwitterStatusBody0) {
	return scoreText(env, "getTwitterStatusBody0", "Best score: %d");
}

FN(void, Renderer, syncProfileAfterPurchase0, jint loader, jint upgrade, jint premium, jstring userId,
		jstring userKey, jstring deviceId) {
	char id[64], key[64], device[64];
	trace("syncProfileAfterPurchase0 %d %d %d %s %s %s", loader, upgrade, premium,
			text(env, userId, id, sizeof id), text(env, userKey, key, sizeof key),
			text(env, deviceId, device, sizeof device));
}

FN(void, Renderer, initAndLoadSounds, jobject engine) { trace("initAndLoadSounds"); }

FN(void, Renderer, unlockItemsForAchievement0, jstring achievement) {
	char a[64];
	trace("unlockItemsForAchievement0 %s", text(env, achievement, a, sizeof a));
}

FN(void, Renderer, loadingFinished, jint loader, jint onlineManager, jstring profile, jfloat longitude,
		jfloat latitude) {
	char p[64];
	trace("loadingFinished %d %d %s %g %g", loader, onlineManager, text(env, profile, p, sizeof p),
			longitude, latitude);
}

FN(void, Renderer, saveProfileData, jint loader) { trace("saveProfileData %d", loader); }

/* SoundEngine: runLoop blocks until stopRunLoop. */
FN(void, SoundEngine, init) { trace("init"); }

FN(void, SoundEngine, setupRunLoop) {
	pthread_mutex_lock(&loopLock);
	loopRunning = 1;
	pthread_mutex_unlock(&loopLock);
	trace("setupRunLoop");
}

FN(void, SoundEngine, runLoop) {
	trace("runLoop");
	pthread_mutex_lock(&loopLock);
	while (loopRunning) {
		pthread_cond_wait(&loopStopped, &loopLock);
	}
	pthread_mutex_unlock(&loopLock);
	trace("runLoop done");
}

FN(void, SoundEngine, stopRunLoop) {
	pthread_mutex_lock(&loopLock);
	loopRunning = 0;
	pthread_cond_broadcast(&loopStopped);
	pthread_mutex_unlock(&loopLock);
	trace("stopRunLoop");
}

FN(jboolean, SoundEngine, isEnabled) {
	trace("isEnabled");
	return JNI_TRUE;
}

/* Loader and OnlineManager: handles on native objects */
FN(jint, Loader, newLoader, jobject assets, jint bufferSize) {
	int loader = fresh();
	trace("newLoader %d -> %d", bufferSize, loader);
	return loader;
}

FN(void, Loader, disposeLoader, jint loader) { trace("disposeLoader %d", loader); }

FN(jint, OnlineManager, newOnlineManager, jint view) {
	int peer = fresh();
	trace("newOnlineManager %d -> %d", view, peer);
	return peer;
}

FN(void, OnlineManager, logIn0, jint peer) { trace("logIn0 %d", peer); }
FN(void, OnlineManager, disposeOnlineManager, jint peer) { trace("disposeOnlineManager %d", peer); }
