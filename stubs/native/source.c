/*
 * Part of the stand-in for the maker's liblgyplayer: instead of demuxing a source, it only checks
 * that the source exists. A file must be a regular file; an http URL must answer a HEAD with a
 * 2xx or 3xx status (a plain TCP connection to host:port); an https URL must have a host:port
 * that accepts a connection (no TLS here); a "local" URL (a fragmented download) must have its
 * cache folder. Nothing is read or decoded.
 */
#include "standin.h"

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>

#define CONNECT_TIMEOUT_MS 3000
#define IO_TIMEOUT_S 5

static int connect_with_timeout(int fd, const struct sockaddr *addr, socklen_t len)
{
	int flags = fcntl(fd, F_GETFL, 0);
	fcntl(fd, F_SETFL, flags | O_NONBLOCK);
	int rc = connect(fd, addr, len);
	if (rc != 0 && errno == EINPROGRESS) {
		struct pollfd pfd = { fd, POLLOUT, 0 };
		int err = 0;
		socklen_t errLen = sizeof(err);
		rc = -1;
		if (poll(&pfd, 1, CONNECT_TIMEOUT_MS) == 1
				&& getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &errLen) == 0 && err == 0)
			rc = 0;
	}
	fcntl(fd, F_SETFL, flags);
	return rc;
}

/* Connects to host:port, returning the socket or -1; ip gets the address connected to. */
static int open_connection(const char *host, const char *port, char *ip, size_t ipLen)
{
	struct addrinfo hints, *res = NULL, *ai;
	int fd = -1;

	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, port, &hints, &res) != 0)
		return -1;
	for (ai = res; ai != NULL; ai = ai->ai_next) {
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd < 0)
			continue;
		if (connect_with_timeout(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
			const void *a = ai->ai_family == AF_INET6
					? (const void *) &((struct sockaddr_in6 *) ai->ai_addr)->sin6_addr
					: (const void *) &((struct sockaddr_in *) ai->ai_addr)->sin_addr;
			if (inet_ntop(ai->ai_family, a, ip, ipLen) == NULL)
				ip[0] = 0;
			break;
		}
		close(fd);
		fd = -1;
	}
	freeaddrinfo(res);
	if (fd >= 0) {
		struct timeval tv = { IO_TIMEOUT_S, 0 };
		setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
		setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
	}
	return fd;
}

/* Sends a HEAD for target and returns the status of the reply, or 0 when there is none. */
static int head_status(int fd, const char *hostHeader, const char *target, const char *userAgent)
{
	char request[4096], reply[512];
	size_t got = 0;
	int n, status = 0;

	n = snprintf(request, sizeof(request),
			"HEAD %s HTTP/1.0\r\nHost: %s\r\nUser-Agent: %s\r\nConnection: close\r\n\r\n",
			target, hostHeader, userAgent != NULL ? userAgent : "lgyplayer-standin");
	if (n <= 0 || (size_t) n >= sizeof(request) || send(fd, request, n, MSG_NOSIGNAL) != n)
		return 0;
	while (got < sizeof(reply) - 1) {
		ssize_t r = recv(fd, reply + got, sizeof(reply) - 1 - got, 0);
		if (r <= 0)
			break;
		got += r;
		reply[got] = 0;
		if (strstr(reply, "\r\n") != NULL)
			break;
	}
	reply[got] = 0;
	if (strncmp(reply, "HTTP/", 5) == 0) {
		const char *sp = strchr(reply, ' ');
		if (sp != NULL)
			status = atoi(sp + 1);
	}
	return status;
}

static int check_url(const char *url, int tls, const char *userAgent, int *status, char *ip, size_t ipLen)
{
	const char *authority = url + (tls ? 8 : 7);
	const char *slash = strchr(authority, '/');
	const char *target = slash != NULL ? slash : "/";
	size_t authLen = slash != NULL ? (size_t) (slash - authority) : strlen(authority);
	char auth[512], host[512], port[16];
	char *colon;
	int fd, ok;

	if (authLen == 0 || authLen >= sizeof(auth))
		return 0;
	memcpy(auth, authority, authLen);
	auth[authLen] = 0;
	if (strchr(auth, '@') != NULL)
		return 0;
	strcpy(port, tls ? "443" : "80");
	if (auth[0] == '[') {
		char *end = strchr(auth, ']');
		if (end == NULL)
			return 0;
		*end = 0;
		strcpy(host, auth + 1);
		if (end[1] == ':')
			snprintf(port, sizeof(port), "%s", end + 2);
	} else {
		strcpy(host, auth);
		colon = strrchr(host, ':');
		if (colon != NULL) {
			*colon = 0;
			snprintf(port, sizeof(port), "%s", colon + 1);
		}
	}

	fd = open_connection(host, port, ip, ipLen);
	if (fd < 0)
		return 0;
	if (tls) {
		ok = 1;
	} else {
		*status = head_status(fd, auth, target, userAgent);
		ok = *status >= 200 && *status < 400;
	}
	close(fd);
	return ok;
}

int standin_source_exists(const char *path, const char *userAgent, const char *cacheFolder,
		int *status, char *ip, size_t ipLen)
{
	struct stat st;

	*status = 0;
	ip[0] = 0;
	if (strncmp(path, "http://", 7) == 0)
		return check_url(path, 0, userAgent, status, ip, ipLen);
	if (strncmp(path, "https://", 8) == 0)
		return check_url(path, 1, userAgent, status, ip, ipLen);
	if (strncmp(path, "local", 5) == 0)
		return cacheFolder != NULL && stat(cacheFolder, &st) == 0 && S_ISDIR(st.st_mode);
	if (strncmp(path, "file://", 7) == 0)
		path += 7;
	return stat(path, &st) == 0 && S_ISREG(st.st_mode);
}
