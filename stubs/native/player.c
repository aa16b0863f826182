/*
 * Stand-in for the maker's liblgyplayer, the native renderer behind com.cytavex.player.LgyPlayer,
 * which is not to be had. It decodes and renders nothing. Each player handle has a thread of its
 * own (attached to the JVM) and a clock of its own over a nominal clip: 10 s, 640x360, one audio
 * track. open() hands the source to that thread, which checks that it exists (source.c) and then
 * sends the events that LgyPlayer.onEvent turns into buffering, video size, video level, prepared
 * (or an error event when the source does not exist). start, pause, stop and setPosition act on
 * the clock; the first start after an open tells the player's info listener that rendering
 * started (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, as a renderer does); the end of the clip
 * sends completion. The player handles are shared with liblgysplayer (sdrm.c), linked against
 * this library.
 */
#include "standin.h"

#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* LgyPlayer's event codes (LgyPlayer.EVENT_TYPE_*) */
#define EVENT_ERROR 1
#define EVENT_OPEN_COMPLETE 2
#define EVENT_END_OF_STREAM 3
#define EVENT_BUFFERING_START 4
#define EVENT_BUFFERING_END 5
#define EVENT_VIDEO_SIZE_CHANGED 7
#define EVENT_VIDEO_LEVEL_CHANGED 11
#define EVENT_INFO 15
/* LgyPlayer.ExtraInfoListener.EXTRA_INFO_IP_ADDRESS */
#define EXTRA_INFO_IP_ADDRESS 256
/* android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START */
#define MEDIA_INFO_VIDEO_RENDERING_START 3
/* LgyTrack.TrackType ordinals: video, audio, subtitle */
#define TRACK_TYPE_AUDIO 1

#define MAX_PLAYERS 64

typedef struct param {
	char *key, *value;
	struct param *next;
} param;

typedef struct player {
	int handle;             /* 0: free slot */
	jweak jplayer;          /* the LgyPlayer */
	pthread_t thread;
	pthread_cond_t cond;
	int quit;
	unsigned gen;           /* bumped by open, stop and uninit: drops a stale open's events */
	char *openPath;         /* source handed to the thread, NULL when none is pending */
	int prepared, playing, renderPending, rendered;
	long long basePos;      /* position in ms at startedAt (or while paused) */
	long long startedAt;    /* monotonic ms when the clock last started */
	param *params;
} player;

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static player g_players[MAX_PLAYERS];
static int g_nextHandle = 1;
static int g_logsEnabled;
static jmethodID g_onEvent;
static jfieldID g_infoListener;

static long long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static long long position_of(const player *p)
{
	long long pos = p->basePos;
	if (p->playing)
		pos += now_ms() - p->startedAt;
	return pos > STANDIN_DURATION_MS ? STANDIN_DURATION_MS : pos;
}

/* The player with this handle; call with g_lock held. */
static player *find(int handle)
{
	int i;
	if (handle == 0)
		return NULL;
	for (i = 0; i < MAX_PLAYERS; i++)
		if (g_players[i].handle == handle)
			return &g_players[i];
	return NULL;
}

static const char *param_get(const player *p, const char *key)
{
	const param *q;
	for (q = p->params; q != NULL; q = q->next)
		if (strcmp(q->key, key) == 0)
			return q->value;
	return NULL;
}

static char *dup_or_null(const char *s)
{
	return s != NULL ? strdup(s) : NULL;
}

static void check_exception(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

/* LgyPlayer.onEvent(what, arg1, arg2, object), from the player's thread. */
static void send_event(JNIEnv *env, player *p, int what, int arg1, int arg2, jobject object)
{
	jobject obj = (*env)->NewLocalRef(env, p->jplayer);
	if (obj == NULL)
		return;
	(*env)->CallIntMethod(env, obj, g_onEvent, what, arg1, arg2, object);
	check_exception(env);
	(*env)->DeleteLocalRef(env, obj);
}

/* The player's info listener hears that rendering started. */
static void send_rendering_start(JNIEnv *env, player *p)
{
	jobject obj = (*env)->NewLocalRef(env, p->jplayer);
	jobject listener;
	if (obj == NULL)
		return;
	listener = (*env)->GetObjectField(env, obj, g_infoListener);
	if (listener != NULL) {
		jclass cls = (*env)->GetObjectClass(env, listener);
		jmethodID onInfo = (*env)->GetMethodID(env, cls, "onInfo", "(Landroid/media/MediaPlayer;II)Z");
		if (onInfo != NULL)
			(*env)->CallBooleanMethod(env, listener, onInfo, NULL, MEDIA_INFO_VIDEO_RENDERING_START, 0);
		check_exception(env);
		(*env)->DeleteLocalRef(env, cls);
		(*env)->DeleteLocalRef(env, listener);
	}
	(*env)->DeleteLocalRef(env, obj);
}

/* Checks the source handed over by open() and sends the open's events; called and returns with
 * g_lock held. */
static void run_open(JNIEnv *env, player *p)
{
	char *path = p->openPath, *ua = dup_or_null(param_get(p, "user_agent"));
	char *cache = dup_or_null(param_get(p, "cache_folder"));
	unsigned gen = p->gen;
	char ip[64];
	int status, exists;

	p->openPath = NULL;
	pthread_mutex_unlock(&g_lock);
	send_event(env, p, EVENT_BUFFERING_START, 0, 0, NULL);
	exists = standin_source_exists(path, ua, cache, &status, ip, sizeof(ip));
	free(path);
	free(ua);
	free(cache);
	pthread_mutex_lock(&g_lock);
	if (p->gen != gen || p->quit)
		return;
	if (!exists) {
		pthread_mutex_unlock(&g_lock);
		send_event(env, p, EVENT_ERROR, STANDIN_ERROR_FILE_IO, status, NULL);
		pthread_mutex_lock(&g_lock);
		return;
	}
	p->prepared = 1;
	p->playing = 0;
	p->basePos = 0;
	pthread_mutex_unlock(&g_lock);
	send_event(env, p, EVENT_VIDEO_SIZE_CHANGED, STANDIN_WIDTH, STANDIN_HEIGHT, NULL);
	if (ip[0] != 0) {
		jstring jip = (*env)->NewStringUTF(env, ip);
		send_event(env, p, EVENT_INFO, EXTRA_INFO_IP_ADDRESS, 0, jip);
		(*env)->DeleteLocalRef(env, jip);
	}
	send_event(env, p, EVENT_VIDEO_LEVEL_CHANGED, 0, STANDIN_BITRATE, NULL);
	send_event(env, p, EVENT_BUFFERING_END, 0, 0, NULL);
	send_event(env, p, EVENT_OPEN_COMPLETE, 0, 0, NULL);
	pthread_mutex_lock(&g_lock);
}

static void *player_thread(void *arg)
{
	player *p = arg;
	JNIEnv *env = NULL;
	JavaVMAttachArgs args = { JNI_VERSION_1_6, "lgyplayer-standin", NULL };

	if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, &args) != JNI_OK)
		return NULL;
	pthread_mutex_lock(&g_lock);
	while (!p->quit) {
		if (p->openPath != NULL) {
			run_open(env, p);
		} else if (p->renderPending) {
			p->renderPending = 0;
			pthread_mutex_unlock(&g_lock);
			send_rendering_start(env, p);
			pthread_mutex_lock(&g_lock);
		} else if (p->playing) {
			long long left = STANDIN_DURATION_MS - position_of(p);
			if (left <= 0) {
				p->playing = 0;
				p->basePos = STANDIN_DURATION_MS;
				pthread_mutex_unlock(&g_lock);
				send_event(env, p, EVENT_END_OF_STREAM, 0, 0, NULL);
				pthread_mutex_lock(&g_lock);
			} else {
				struct timespec until;
				clock_gettime(CLOCK_MONOTONIC, &until);
				until.tv_sec += left / 1000;
				until.tv_nsec += (left % 1000) * 1000000;
				if (until.tv_nsec >= 1000000000) {
					until.tv_sec++;
					until.tv_nsec -= 1000000000;
				}
				pthread_cond_timedwait(&p->cond, &g_lock, &until);
			}
		} else {
			pthread_cond_wait(&p->cond, &g_lock);
		}
	}
	pthread_mutex_unlock(&g_lock);
	(*g_vm)->DetachCurrentThread(g_vm);
	return NULL;
}

int standin_player_new(JNIEnv *env, jobject jplayer)
{
	pthread_condattr_t attr;
	player *p = NULL;
	int i, handle;

	pthread_mutex_lock(&g_lock);
	for (i = 0; i < MAX_PLAYERS && p == NULL; i++)
		if (g_players[i].handle == 0)
			p = &g_players[i];
	if (p == NULL) {
		pthread_mutex_unlock(&g_lock);
		return 0;
	}
	memset(p, 0, sizeof(*p));
	handle = g_nextHandle++;
	p->handle = handle;
	p->jplayer = (*env)->NewWeakGlobalRef(env, jplayer);
	pthread_condattr_init(&attr);
	pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
	pthread_cond_init(&p->cond, &attr);
	pthread_condattr_destroy(&attr);
	if (pthread_create(&p->thread, NULL, player_thread, p) != 0) {
		(*env)->DeleteWeakGlobalRef(env, p->jplayer);
		pthread_cond_destroy(&p->cond);
		p->handle = 0;
		handle = 0;
	}
	pthread_mutex_unlock(&g_lock);
	return handle;
}

void standin_player_delete(int handle)
{
	JNIEnv *env = NULL;
	pthread_t thread;
	player *p;
	param *q;

	pthread_mutex_lock(&g_lock);
	p = find(handle);
	if (p == NULL) {
		pthread_mutex_unlock(&g_lock);
		return;
	}
	p->quit = 1;
	p->gen++;
	thread = p->thread;
	pthread_cond_signal(&p->cond);
	pthread_mutex_unlock(&g_lock);

	if (pthread_equal(thread, pthread_self()))
		pthread_detach(thread);
	else
		pthread_join(thread, NULL);

	pthread_mutex_lock(&g_lock);
	if ((*g_vm)->GetEnv(g_vm, (void **) &env, JNI_VERSION_1_6) == JNI_OK)
		(*env)->DeleteWeakGlobalRef(env, p->jplayer);
	free(p->openPath);
	while ((q = p->params) != NULL) {
		p->params = q->next;
		free(q->key);
		free(q->value);
		free(q);
	}
	pthread_cond_destroy(&p->cond);
	p->handle = 0;
	pthread_mutex_unlock(&g_lock);
}

/* ---- LgyPlayer natives ---- */

/* Drops what the player had opened (the thread sees a new generation) and gives it the source to open, or none. */
static void reset(player *p, char *openPath)
{
	p->gen++;
	p->prepared = 0;
	p->playing = 0;
	p->basePos = 0;
	p->rendered = 0;
	p->renderPending = 0;
	free(p->openPath);
	p->openPath = openPath;
	pthread_cond_signal(&p->cond);
}

/* Whether the player of this handle has opened its source. */
static int is_prepared(jint ctx)
{
	int prepared;
	pthread_mutex_lock(&g_lock);
	player *p = find(ctx);
	prepared = p != NULL && p->prepared;
	pthread_mutex_unlock(&g_lock);
	return prepared;
}

static jobject JNICALL getCurrentSubtitle(JNIEnv *env, jclass cls, jint ctx, jint id)
{
	return NULL; /* the nominal clip has no subtitles */
}

static jlong JNICALL getDuration(JNIEnv *env, jclass cls, jint ctx)
{
	return is_prepared(ctx) ? STANDIN_DURATION_MS : 0;
}

static jdouble JNICALL getPictureAspectRatio(JNIEnv *env, jclass cls, jint ctx)
{
	return is_prepared(ctx) ? (double) STANDIN_WIDTH / STANDIN_HEIGHT : 0;
}

static jlong JNICALL getPosition(JNIEnv *env, jclass cls, jint ctx)
{
	jlong pos;
	pthread_mutex_lock(&g_lock);
	player *p = find(ctx);
	pos = p != NULL && p->prepared ? position_of(p) : 0;
	pthread_mutex_unlock(&g_lock);
	return pos;
}

static jdouble JNICALL getSampleAspectRatio(JNIEnv *env, jclass cls, jint ctx)
{
	jdouble r;
	pthread_mutex_lock(&g_lock);
	r = find(ctx) != NULL ? 1.0 : 0;
	pthread_mutex_unlock(&g_lock);
	return r;
}

/* One audio track: new LgyTrack(0, TrackType.TYPE_AUDIO ordinal, {"language"}, {"eng"}). */
static jobjectArray JNICALL getTracks(JNIEnv *env, jclass cls, jint ctx)
{
	jclass trackCls, stringCls;
	jmethodID trackInit;
	jobjectArray keys, values, tracks = NULL;
	jobject track;

	if (!is_prepared(ctx))
		return NULL;

	trackCls = (*env)->FindClass(env, "com/cytavex/player/LgyTrack");
	stringCls = (*env)->FindClass(env, "java/lang/String");
	if (trackCls == NULL || stringCls == NULL)
		return NULL;
	trackInit = (*env)->GetMethodID(env, trackCls, "<init>", "(II[Ljava/lang/String;[Ljava/lang/String;)V");
	if (trackInit == NULL)
		return NULL;
	keys = (*env)->NewObjectArray(env, 1, stringCls, (*env)->NewStringUTF(env, "language"));
	values = (*env)->NewObjectArray(env, 1, stringCls, (*env)->NewStringUTF(env, "eng"));
	track = (*env)->NewObject(env, trackCls, trackInit, 0, TRACK_TYPE_AUDIO, keys, values);
	if (track != NULL)
		tracks = (*env)->NewObjectArray(env, 1, trackCls, track);
	return tracks;
}

static jboolean JNICALL selectTrack(JNIEnv *env, jclass cls, jint ctx, jint type, jint number)
{
	return is_prepared(ctx) && type == TRACK_TYPE_AUDIO && number == 0;
}

static jint JNICALL getSelectedTrack(JNIEnv *env, jclass cls, jint ctx, jint type)
{
	return is_prepared(ctx) && type == TRACK_TYPE_AUDIO ? 0 : -1;
}

static jint JNICALL getVideoHeight(JNIEnv *env, jclass cls, jint ctx)
{
	return is_prepared(ctx) ? STANDIN_HEIGHT : 0;
}

static jint JNICALL getVideoWidth(JNIEnv *env, jclass cls, jint ctx)
{
	return is_prepared(ctx) ? STANDIN_WIDTH : 0;
}

static jint JNICALL initializePlayer(JNIEnv *env, jclass cls, jobject jplayer, jobject context)
{
	return standin_player_new(env, jplayer);
}

static jboolean JNICALL isPlaying(JNIEnv *env, jclass cls, jint ctx)
{
	jboolean playing;
	pthread_mutex_lock(&g_lock);
	player *p = find(ctx);
	playing = p != NULL && p->playing && position_of(p) < STANDIN_DURATION_MS;
	pthread_mutex_unlock(&g_lock);
	return playing;
}

static jint JNICALL p_open(JNIEnv *env, jclass cls, jint ctx, jstring path, jboolean asset)
{
	const char *chars;
	player *p;

	if (path == NULL)
		return STANDIN_ERROR_FILE_IO;
	chars = (*env)->GetStringUTFChars(env, path, NULL);
	if (chars == NULL)
		return STANDIN_ERROR_UNKNOWN;
	pthread_mutex_lock(&g_lock);
	p = find(ctx);
	if (p == NULL) {
		pthread_mutex_unlock(&g_lock);
		(*env)->ReleaseStringUTFChars(env, path, chars);
		return STANDIN_ERROR_NOT_INITIALIZED;
	}
	reset(p, strdup(chars));
	pthread_mutex_unlock(&g_lock);
	(*env)->ReleaseStringUTFChars(env, path, chars);
	return STANDIN_OK;
}

static jint JNICALL p_pause(JNIEnv *env, jclass cls, jint ctx)
{
	jint ret = STANDIN_OK;
	pthread_mutex_lock(&g_lock);
	player *p = find(ctx);
	if (p == NULL) {
		ret = STANDIN_ERROR_NOT_INITIALIZED;
	} else if (!p->prepared) {
		ret = STANDIN_ERROR_NOT_PREPARED;
	} else if (p->playing) {
		p->basePos = position_of(p);
		p->playing = 0;
		pthread_cond_signal(&p->cond);
	}
	pthread_mutex_unlock(&g_lock);
	return ret;
}

static jint JNICALL setParam(JNIEnv *env, jclass cls, jint ctx, jstring key, jstring value)
{
	const char *k, *v = NULL;
	param **q, *found;
	player *p;

	if (key == NULL)
		return STANDIN_ERROR_UNKNOWN;
	k = (*env)->GetStringUTFChars(env, key, NULL);
	if (value != NULL)
		v = (*env)->GetStringUTFChars(env, value, NULL);
	pthread_mutex_lock(&g_lock);
	p = find(ctx);
	if (p != NULL) {
		for (q = &p->params; *q != NULL && strcmp((*q)->key, k) != 0; q = &(*q)->next)
			;
		found = *q;
		if (found != NULL) {
			/* a null value clears the parameter */
			*q = found->next;
			free(found->key);
			free(found->value);
			free(found);
		}
		if (v != NULL) {
			found = malloc(sizeof(*found));
			found->key = strdup(k);
			found->value = strdup(v);
			found->next = p->params;
			p->params = found;
		}
	}
	pthread_mutex_unlock(&g_lock);
	(*env)->ReleaseStringUTFChars(env, key, k);
	if (v != NULL)
		(*env)->ReleaseStringUTFChars(env, value, v);
	return p != NULL ? STANDIN_OK : STANDIN_ERROR_NOT_INITIALIZED;
}

static void JNICALL setSurface(JNIEnv *env, jobject self, jint ctx, jobject holder, jint width, jint height, jint color)
{
	/* nothing is drawn */
}

static jint JNICALL p_start(JNIEnv *env, jclass cls, jint ctx)
{
	jint ret = STANDIN_OK;
	pthread_mutex_lock(&g_lock);
	player *p = find(ctx);
	if (p == NULL) {
		ret = STANDIN_ERROR_NOT_INITIALIZED;
	} else if (!p->prepared) {
		ret = STANDIN_ERROR_NOT_PREPARED;
	} else if (!p->playing) {
		/* after the end, playback starts again from the beginning */
		if (p->basePos >= STANDIN_DURATION_MS)
			p->basePos = 0;
		p->playing = 1;
		p->startedAt = now_ms();
		if (!p->rendered) {
			p->rendered = 1;
			p->renderPending = 1;
		}
		pthread_cond_signal(&p->cond);
	}
	pthread_mutex_unlock(&g_lock);
	return ret;
}

static jint JNICALL p_stop(JNIEnv *env, jclass cls, jint ctx)
{
	jint ret = STANDIN_OK;
	pthread_mutex_lock(&g_lock);
	player *p = find(ctx);
	if (p == NULL) {
		ret = STANDIN_ERROR_NOT_INITIALIZED;
	} else {
		reset(p, NULL);
	}
	pthread_mutex_unlock(&g_lock);
	return ret;
}

static void JNICALL uninit(JNIEnv *env, jclass cls, jint ctx)
{
	standin_player_delete(ctx);
}

static jstring JNICALL get_client_name(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "standin");
}

static jstring JNICALL getVersionName(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "standin");
}

static void JNICALL setLogsEnabled(JNIEnv *env, jclass cls, jboolean enable)
{
	g_logsEnabled = enable;
}

static void JNICALL setLibCallback(JNIEnv *env, jclass cls, jint ctx)
{
	/* no library callback is used */
}

static jint JNICALL setPosition(JNIEnv *env, jclass cls, jint ctx, jlong pos)
{
	jint ret = STANDIN_OK;
	pthread_mutex_lock(&g_lock);
	player *p = find(ctx);
	if (p == NULL) {
		ret = STANDIN_ERROR_NOT_INITIALIZED;
	} else if (!p->prepared) {
		ret = STANDIN_ERROR_NOT_PREPARED;
	} else {
		p->basePos = pos < 0 ? 0 : pos > STANDIN_DURATION_MS ? STANDIN_DURATION_MS : pos;
		p->startedAt = now_ms();
		pthread_cond_signal(&p->cond);
	}
	pthread_mutex_unlock(&g_lock);
	return ret;
}

static void JNICALL setIOCallback(JNIEnv *env, jclass cls, jint ctx, jint wrapperContext)
{
	/* sources are only checked for existence, never read through a callback */
}

static void JNICALL setDRMCallback(JNIEnv *env, jclass cls, jint ctx, jint callback, jint wrapperContext)
{
	/* no DRM module can be had, so no DRM callback is ever called */
}

static jint JNICALL setProtection(JNIEnv *env, jclass cls, jint ctx, jint protectionId)
{
	return STANDIN_ERROR_DRM;
}

static const JNINativeMethod playerMethods[] = {
	{ "getCurrentSubtitle", "(II)Lcom/cytavex/player/LgySubtitle;", (void *) getCurrentSubtitle },
	{ "getDuration", "(I)J", (void *) getDuration },
	{ "getPictureAspectRatio", "(I)D", (void *) getPictureAspectRatio },
	{ "getPosition", "(I)J", (void *) getPosition },
	{ "getSampleAspectRatio", "(I)D", (void *) getSampleAspectRatio },
	{ "getTracks", "(I)[Lcom/cytavex/player/LgyTrack;", (void *) getTracks },
	{ "selectTrack", "(III)Z", (void *) selectTrack },
	{ "getSelectedTrack", "(II)I", (void *) getSelectedTrack },
	{ "getVideoHeight", "(I)I", (void *) getVideoHeight },
	{ "getVideoWidth", "(I)I", (void *) getVideoWidth },
	{ "initializePlayer", "(Lcom/cytavex/player/LgyPlayer;Landroid/content/Context;)I", (void *) initializePlayer },
	{ "isPlaying", "(I)Z", (void *) isPlaying },
	{ "open", "(ILjava/lang/String;Z)I", (void *) p_open },
	{ "pause", "(I)I", (void *) p_pause },
	{ "setParam", "(ILjava/lang/String;Ljava/lang/String;)I", (void *) setParam },
	{ "setSurface", "(ILandroid/view/SurfaceHolder;III)V", (void *) setSurface },
	{ "start", "(I)I", (void *) p_start },
	{ "stop", "(I)I", (void *) p_stop },
	{ "uninit", "(I)V", (void *) uninit },
	{ "get_client_name", "()Ljava/lang/String;", (void *) get_client_name },
	{ "getVersionName", "()Ljava/lang/String;", (void *) getVersionName },
	{ "setLogsEnabled", "(Z)V", (void *) setLogsEnabled },
	{ "setLibCallback", "(I)V", (void *) setLibCallback },
	{ "setPosition", "(IJ)I", (void *) setPosition },
	{ "setIOCallback", "(II)V", (void *) setIOCallback },
	{ "setDRMCallback", "(III)V", (void *) setDRMCallback },
	{ "setProtection", "(II)I", (void *) setProtection },
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	jclass cls;

	g_vm = vm;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	cls = (*env)->FindClass(env, "com/cytavex/player/LgyPlayer");
	if (cls == NULL)
		return JNI_ERR;
	g_onEvent = (*env)->GetMethodID(env, cls, "onEvent", "(IIILjava/lang/Object;)I");
	g_infoListener = (*env)->GetFieldID(env, cls, "mInfoListener", "Landroid/media/MediaPlayer$OnInfoListener;");
	(*env)->DeleteLocalRef(env, cls);
	if (g_onEvent == NULL || g_infoListener == NULL)
		return JNI_ERR;
	if (standin_register(env, "com/cytavex/player/LgyPlayer", playerMethods,
			sizeof(playerMethods) / sizeof(playerMethods[0])) != 0)
		return JNI_ERR;
	return JNI_VERSION_1_6;
}
