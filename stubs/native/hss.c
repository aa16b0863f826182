/*
 * Stand-in for the maker's liblgyhss, the natives of com.cytavex.hss.HSSPlayer (Marlin, PlayReady
 * and Verimatrix glue) and com.cytavex.hss.LgyDRMHandler, which is not to be had. No DRM module
 * can be had: Marlin and PlayReady are not allowed, no Marlin module opens, Verimatrix has no
 * public key, handshake, device password or VCAS settings, and there is no io callback for
 * sliced downloads nor library callback. allocate_array copies the bytes into native memory, as
 * its name says, for a caller that hands the pointer on.
 */
#include "standin.h"

#include <stdint.h>
#include <stdlib.h>
#include <string.h>

static jlong JNICALL allocate_array(JNIEnv *env, jobject self, jbyteArray data, jint size)
{
	jsize length = data != NULL ? (*env)->GetArrayLength(env, data) : 0;
	char *copy;
	if (size <= 0)
		return 0;
	copy = calloc(1, size);
	if (copy != NULL && length > 0)
		(*env)->GetByteArrayRegion(env, data, 0, length < size ? length : size, (jbyte *) copy);
	return (jlong) (intptr_t) copy;
}

static jlong JNICALL get_did_password(JNIEnv *env, jobject self, jlong passwordOut)
{
	return 0;
}

static jstring JNICALL get_public_key(JNIEnv *env, jobject self)
{
	return NULL;
}

static jstring JNICALL get_handshake_string(JNIEnv *env, jobject self)
{
	return NULL;
}

static jlongArray JNICALL get_vcas(JNIEnv *env, jobject self, jstring vmxPath, jstring address, jstring company)
{
	return NULL;
}

static jboolean JNICALL marlin_allowed(JNIEnv *env, jobject self)
{
	return JNI_FALSE;
}

static jboolean JNICALL playready_allowed(JNIEnv *env, jobject self)
{
	return JNI_FALSE;
}

static jint JNICALL marlin_init_module(JNIEnv *env, jobject self, jbyteArray code, jstring licenseUrl, jintArray out)
{
	return STANDIN_NO_DRM;
}

static jint JNICALL marlin_close_module(JNIEnv *env, jobject self, jint handle)
{
	return STANDIN_NO_DRM;
}

static jint JNICALL jni_get_io_callback(JNIEnv *env, jobject self)
{
	return 0;
}

static jint JNICALL jni_get_lib_callback(JNIEnv *env, jobject self)
{
	return 0;
}

static const JNINativeMethod hssPlayerMethods[] = {
	{ "allocate_array", "([BI)J", (void *) allocate_array },
	{ "get_did_password", "(J)J", (void *) get_did_password },
	{ "get_public_key", "()Ljava/lang/String;", (void *) get_public_key },
	{ "get_handshake_string", "()Ljava/lang/String;", (void *) get_handshake_string },
	{ "get_vcas", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)[J", (void *) get_vcas },
	{ "marlin_allowed", "()Z", (void *) marlin_allowed },
	{ "playready_allowed", "()Z", (void *) playready_allowed },
	{ "marlin_init_module", "([BLjava/lang/String;[I)I", (void *) marlin_init_module },
	{ "marlin_close_module", "(I)I", (void *) marlin_close_module },
	{ "jni_get_io_callback", "()I", (void *) jni_get_io_callback },
};

static const JNINativeMethod drmHandlerMethods[] = {
	{ "jni_get_lib_callback", "()I", (void *) jni_get_lib_callback },
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	if (standin_register(env, "com/cytavex/hss/HSSPlayer", hssPlayerMethods,
			sizeof(hssPlayerMethods) / sizeof(hssPlayerMethods[0])) != 0
			|| standin_register(env, "com/cytavex/hss/LgyDRMHandler", drmHandlerMethods,
			sizeof(drmHandlerMethods) / sizeof(drmHandlerMethods[0])) != 0)
		return JNI_ERR;
	return JNI_VERSION_1_6;
}
