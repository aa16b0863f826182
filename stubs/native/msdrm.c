/*
 * Stand-in for the maker's liblgymsdrm, the Microsoft PlayReady DRM engine behind
 * com.cytavex.drm.MSDrmWrapper, which is not to be had. A DRM context holds no DRM module: no
 * content header can be opened, no rights are found, no challenge is made and no licence is
 * installed (every such call answers STANDIN_NO_DRM); there is no key id, no client info and no
 * licence to delete.
 */
#include "standin.h"

static void JNICALL drm_close(JNIEnv *env, jclass cls, jint ctx)
{
}

static void JNICALL release_context(JNIEnv *env, jclass cls, jint ctx)
{
}

static jint JNICALL open_file(JNIEnv *env, jclass cls, jint ctx, jstring path)
{
	return STANDIN_NO_DRM;
}

static jint JNICALL open_header(JNIEnv *env, jclass cls, jint ctx, jbyteArray header)
{
	return STANDIN_NO_DRM;
}

static jint JNICALL check_rights(JNIEnv *env, jclass cls, jint ctx, jobject rights)
{
	return STANDIN_NO_DRM;
}

static jstring JNICALL get_kid(JNIEnv *env, jclass cls, jint ctx)
{
	return NULL;
}

static jint JNICALL delete_licenses(JNIEnv *env, jclass cls, jint ctx, jstring kid)
{
	return 0; /* licences deleted */
}

static jstring JNICALL get_client_info(JNIEnv *env, jclass cls, jint ctx)
{
	return NULL;
}

static jint JNICALL generate_challenge(JNIEnv *env, jclass cls, jint ctx, jbyteArray customData,
		jobject challenge, jobject directLicenseUrl, jobject undirectLicenseUrl)
{
	return STANDIN_NO_DRM;
}

static jint JNICALL install_license(JNIEnv *env, jclass cls, jint ctx, jbyteArray license, jobject ack)
{
	return STANDIN_NO_DRM;
}

static jint JNICALL install_license_ack(JNIEnv *env, jclass cls, jint ctx, jbyteArray ack)
{
	return STANDIN_NO_DRM;
}

static const JNINativeMethod drmMethods[] = {
	{ "close", "(I)V", (void *) drm_close },
	{ "release_context", "(I)V", (void *) release_context },
	{ "open_file", "(ILjava/lang/String;)I", (void *) open_file },
	{ "open_header", "(I[B)I", (void *) open_header },
	{ "check_rights", "(ILcom/cytavex/drm/Constraints;)I", (void *) check_rights },
	{ "get_kid", "(I)Ljava/lang/String;", (void *) get_kid },
	{ "delete_licenses", "(ILjava/lang/String;)I", (void *) delete_licenses },
	{ "get_client_info", "(I)Ljava/lang/String;", (void *) get_client_info },
	{ "generate_challenge", "(I[BLjava/lang/StringBuffer;Ljava/lang/StringBuffer;Ljava/lang/StringBuffer;)I", (void *) generate_challenge },
	{ "install_license", "(I[BLjava/lang/StringBuffer;)I", (void *) install_license },
	{ "install_license_ack", "(I[B)I", (void *) install_license_ack },
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	if (standin_register(env, "com/cytavex/drm/MSDrmWrapper", drmMethods,
			sizeof(drmMethods) / sizeof(drmMethods[0])) != 0)
		return JNI_ERR;
	return JNI_VERSION_1_6;
}
