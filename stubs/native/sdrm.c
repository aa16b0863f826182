/*
 * Stand-in for the maker's liblgysplayer, the multi-DRM player behind
 * com.cytavex.splayer.LgySDRMPlayer, which is not to be had. Its player is the stand-in player of
 * liblgyplayer (player.c, linked in). Its SDRM context is a bare handle holding no DRM module:
 * the DRM context made from it is the stand-in MS DRM engine of liblgymsdrm (msdrm.c), which
 * answers that no licence can be had; no DRM module callback (initModule, selectModule, ...) is
 * ever called, since no DRM module exists.
 */
#include "standin.h"

#include <pthread.h>

#define MAX_CONTEXTS 64
#define SDRM_BASE 0x5d000000
#define DRM_BASE 0x4d000000

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static char g_live[MAX_CONTEXTS];

static int sdrm_new(void)
{
	int i, handle = 0;
	pthread_mutex_lock(&g_lock);
	for (i = 0; i < MAX_CONTEXTS && handle == 0; i++)
		if (!g_live[i]) {
			g_live[i] = 1;
			handle = SDRM_BASE + i + 1;
		}
	pthread_mutex_unlock(&g_lock);
	return handle;
}

static int sdrm_live(int handle)
{
	int i = handle - SDRM_BASE - 1, live;
	pthread_mutex_lock(&g_lock);
	live = i >= 0 && i < MAX_CONTEXTS && g_live[i];
	pthread_mutex_unlock(&g_lock);
	return live;
}

static void sdrm_delete(int handle)
{
	int i = handle - SDRM_BASE - 1;
	pthread_mutex_lock(&g_lock);
	if (i >= 0 && i < MAX_CONTEXTS)
		g_live[i] = 0;
	pthread_mutex_unlock(&g_lock);
}

/* A player with its own SDRM context, kept in the player's mSDRMContext. */
static jint JNICALL initializePlayer(JNIEnv *env, jclass cls, jobject jplayer, jobject ctx, jstring workingDir, jbyteArray key)
{
	jfieldID field = (*env)->GetFieldID(env, cls, "mSDRMContext", "I");
	int handle, sdrm;

	if (field == NULL)
		return 0;
	handle = standin_player_new(env, jplayer);
	if (handle == 0)
		return 0;
	sdrm = sdrm_new();
	(*env)->SetIntField(env, jplayer, field, sdrm);
	return handle;
}

static jint JNICALL createSDRMContext(JNIEnv *env, jclass cls, jstring workingDir, jbyteArray key, jobject ctx)
{
	return sdrm_new();
}

static jint JNICALL createDRMContext(JNIEnv *env, jclass cls, jint sdrmContext)
{
	return sdrm_live(sdrmContext) ? DRM_BASE + (sdrmContext - SDRM_BASE) : 0;
}

static jint JNICALL uninitializePlayer(JNIEnv *env, jclass cls, jint playerCtx, jint sdrmContext)
{
	if (playerCtx != 0)
		standin_player_delete(playerCtx);
	if (sdrmContext != 0)
		sdrm_delete(sdrmContext);
	return STANDIN_OK;
}

static void JNICALL setCustomDRMCredentialsHandler(JNIEnv *env, jclass cls, jint sdrmContext, jobject handler)
{
	/* without a DRM module, no credentials are ever asked for */
}

static jstring JNICALL getSDRMVersion(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "standin");
}

static const JNINativeMethod sdrmMethods[] = {
	{ "initializePlayer", "(Lcom/cytavex/player/LgyPlayer;Landroid/content/Context;Ljava/lang/String;[B)I", (void *) initializePlayer },
	{ "createSDRMContext", "(Ljava/lang/String;[BLandroid/content/Context;)I", (void *) createSDRMContext },
	{ "createDRMContext", "(I)I", (void *) createDRMContext },
	{ "uninitializePlayer", "(II)I", (void *) uninitializePlayer },
	{ "setCustomDRMCredentialsHandler", "(ILcom/cytavex/splayer/DRMCredentialsHandler;)V", (void *) setCustomDRMCredentialsHandler },
	{ "getSDRMVersion", "()Ljava/lang/String;", (void *) getSDRMVersion },
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	if (standin_register(env, "com/cytavex/splayer/LgySDRMPlayer", sdrmMethods,
			sizeof(sdrmMethods) / sizeof(sdrmMethods[0])) != 0)
		return JNI_ERR;
	return JNI_VERSION_1_6;
}
