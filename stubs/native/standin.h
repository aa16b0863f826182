/*
 * Shared declarations of the stand-in for the maker's native player and DRM libraries
 * (liblgyplayer, liblgysplayer, liblgymsdrm, liblgyhss), which are not to be had. See each .c
 * file for the library it stands for.
 */
#ifndef STANDIN_H
#define STANDIN_H

#include <jni.h>
#include <stddef.h>

/* The nominal clip every player handle pretends to play. */
#define STANDIN_DURATION_MS 10000
#define STANDIN_WIDTH 640
#define STANDIN_HEIGHT 360
#define STANDIN_BITRATE 800000

/* LgyPlayer's result codes. */
#define STANDIN_OK 0
#define STANDIN_ERROR_UNKNOWN 1
#define STANDIN_ERROR_FILE_IO 2
#define STANDIN_ERROR_NOT_INITIALIZED 5
#define STANDIN_ERROR_NOT_PREPARED 6
#define STANDIN_ERROR_DRM 8

/* Answer of every DRM operation: no DRM module and no licence can be had. */
#define STANDIN_NO_DRM (-1)

/* Registers natives of a class, failing the load when a method is missing or its signature
 * differs from the Java declaration. */
int standin_register(JNIEnv *env, const char *className, const JNINativeMethod *methods, int count);

/* Player handles, kept in liblgyplayer and shared with liblgysplayer (linked against it). */
int standin_player_new(JNIEnv *env, jobject jplayer);
void standin_player_delete(int handle);

/* Whether a media source exists: a file, an http URL answering a HEAD with a 2xx or 3xx status,
 * an https URL whose host:port accepts a connection, or a "local" URL of a download whose cache
 * folder exists. status gets the HTTP status (or 0), ip the address connected to (or ""). */
int standin_source_exists(const char *path, const char *userAgent, const char *cacheFolder,
		int *status, char *ip, size_t ipLen);

#endif
