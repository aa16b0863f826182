/*
 * Part of the stand-in for the maker's native player and DRM libraries (compiled into each of
 * them): binds a class's natives, so that a load fails when a declared native is missing or its
 * signature differs from the Java declaration.
 */
#include "standin.h"

int standin_register(JNIEnv *env, const char *className, const JNINativeMethod *methods, int count)
{
	jclass cls = (*env)->FindClass(env, className);
	int rc;
	if (cls == NULL)
		return -1;
	rc = (*env)->RegisterNatives(env, cls, methods, count);
	(*env)->DeleteLocalRef(env, cls);
	return rc == 0 ? 0 : -1;
}
