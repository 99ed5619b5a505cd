/*
 * Stand-in for the camera SDK's native library libnetcamera.so and for the network camera
 * behind it - not the vendor's code. Only the CameraMgr and Net natives the app reaches are
 * here.
 *
 * CameraMgr: the user's cameras (name, cid, pwd, the 6 video-setting ints quality, fps, mode,
 * rotate, mt, mtcnt, and alarm enable), kept in memory and saved to the database file that
 * CameraInit names, one text line per camera.
 * Net: link objects to those cameras. CObjRun plays the camera's side: it links
 * (LKSTS 1 linking, 3 p2p linking, 5 identifying, 6 identified), reports each change of the
 * link status to the app by a UDP datagram to 127.0.0.1 on the port Net bound (GCObjInit),
 * and once linked sends a 320x240 picture at the camera's fps setting into libffmpeg
 * (stream.h): a 640x480 colour gradient seen through a view window that CObjAdjView moves.
 * It runs for the life of the process (nothing in the app frees a link object).
 *
 * Datagrams, little-endian int32s as Net.byteArrayToInt reads them:
 *  link status, type 0 (Net hands it to the app's handler as message 152):
 *    0: 0  4: link object  8: link status (LKSTS_*)  12: host status (HOST_STATUS_* bits)
 *    16: link retries (0: the stand-in camera links at the first try)
 *  alarm list, type 2 (Net.ProcessAlarmList reads it): 0: 2  4: link object
 *    8: 32 entries of 16 bytes, each starting with a big-endian alarm time in seconds
 *    (0: none - the stand-in camera has recorded no alarms)
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>
#include "stream.h"

#define MAXCAM 64		/* Net.CAM_MAX */
#define MAXOBJ 16
#define SCENE_W 640
#define SCENE_H 480
#define LKSTS_IDFOK 6
/* once identified: card in, time synced, card init ok, file system ok */
#define HOST_READY (0x200 | 0x400 | 0x800 | 0x1000)

static pthread_mutex_t lk = PTHREAD_MUTEX_INITIALIZER;

static struct cam {
	char name[64], cid[32], pwd[32];
	int set[6];
	int alarm;
} cams[MAXCAM];
static int ncam;
static char dbpath[512];

static struct link {
	int used, cam, running;
	int status, host;
	int vx, vy;		/* view window in the scene */
} links[MAXOBJ];

static int sock = -1, appport;

/* ---- CameraMgr ---- */

static char *field(char **p)
{
	char *s = *p;
	size_t n = strcspn(s, "\t\n");
	*p = s + n + (s[n] != 0);
	s[n] = 0;
	return s;
}

static void db_load(void)
{
	char line[512];
	FILE *f = fopen(dbpath, "r");
	ncam = 0;
	if (!f)
		return;
	while (ncam < MAXCAM && fgets(line, sizeof line, f)) {
		struct cam *c = &cams[ncam];
		char *p = line, *nums = field(&p), *cid = field(&p), *pwd = field(&p), *name = field(&p);
		if (sscanf(nums, "%d %d %d %d %d %d %d", &c->set[0], &c->set[1], &c->set[2], &c->set[3],
				&c->set[4], &c->set[5], &c->alarm) != 7 || !*cid)
			continue;
		snprintf(c->cid, sizeof c->cid, "%s", cid);
		snprintf(c->pwd, sizeof c->pwd, "%s", pwd);
		snprintf(c->name, sizeof c->name, "%s", name);
		ncam++;
	}
	fclose(f);
}

static void db_save(void)
{
	int i;
	FILE *f = dbpath[0] ? fopen(dbpath, "w") : NULL;
	if (!f)
		return;
	for (i = 0; i < ncam; i++) {
		struct cam *c = &cams[i];
		fprintf(f, "%d %d %d %d %d %d %d\t%s\t%s\t%s\n", c->set[0], c->set[1], c->set[2],
			c->set[3], c->set[4], c->set[5], c->alarm, c->cid, c->pwd, c->name);
	}
	fclose(f);
}

static struct cam *cam(int num)
{
	return num >= 0 && num < ncam ? &cams[num] : NULL;
}

JNIEXPORT jint JNICALL Java_www_glinkwin_com_netcamera_CameraMgr_CameraInit(JNIEnv *env, jclass cls, jstring db)
{
	const char *s = (*env)->GetStringUTFChars(env, db, NULL);
	int n;
	if (!s)
		return 0;
	pthread_mutex_lock(&lk);
	snprintf(dbpath, sizeof dbpath, "%s", s);
	db_load();
	n = ncam;
	pthread_mutex_unlock(&lk);
	(*env)->ReleaseStringUTFChars(env, db, s);
	return n;
}

/* Returns the new camera's index, or -1 when the cid is already listed or the list is full. */
JNIEXPORT jint JNICALL Java_www_glinkwin_com_netcamera_CameraMgr_CameraAdd(JNIEnv *env, jobject self,
		jstring name, jstring cid, jstring pwd)
{
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	const char *c = (*env)->GetStringUTFChars(env, cid, NULL);
	const char *p = (*env)->GetStringUTFChars(env, pwd, NULL);
	int i, r = -1;
	pthread_mutex_lock(&lk);
	if (n && c && p && *c && ncam < MAXCAM) {
		for (i = 0; i < ncam && strcmp(cams[i].cid, c) != 0; i++)
			;
		if (i == ncam) {
			struct cam *k = &cams[ncam];
			memset(k, 0, sizeof *k);
			snprintf(k->name, sizeof k->name, "%s", n);
			snprintf(k->cid, sizeof k->cid, "%s", c);
			snprintf(k->pwd, sizeof k->pwd, "%s", p);
			k->set[1] = 10;	/* factory setting: 10 fps */
			k->alarm = 1;
			r = ncam++;
			db_save();
		}
	}
	pthread_mutex_unlock(&lk);
	if (n) (*env)->ReleaseStringUTFChars(env, name, n);
	if (c) (*env)->ReleaseStringUTFChars(env, cid, c);
	if (p) (*env)->ReleaseStringUTFChars(env, pwd, p);
	return r;
}

JNIEXPORT jint JNICALL Java_www_glinkwin_com_netcamera_CameraMgr_CameraNumber(JNIEnv *env, jobject self)
{
	return ncam;
}

JNIEXPORT jstring JNICALL Java_www_glinkwin_com_netcamera_CameraMgr_CameraCid(JNIEnv *env, jobject self, jint num)
{
	char cid[32];
	struct cam *c;
	pthread_mutex_lock(&lk);
	c = cam(num);
	if (c)
		strcpy(cid, c->cid);
	pthread_mutex_unlock(&lk);
	return c ? (*env)->NewStringUTF(env, cid) : NULL;
}

/* The camera object handed to Net.CObjNew: index + 1, 0 for none. */
JNIEXPORT jint JNICALL Java_www_glinkwin_com_netcamera_CameraMgr_CObjGet(JNIEnv *env, jobject self, jint num)
{
	return cam(num) ? num + 1 : 0;
}

static jint video_set(JNIEnv *env, int num, jintArray data, int write)
{
	struct cam *c;
	int n = data ? (*env)->GetArrayLength(env, data) : 0;
	if (n > 6)
		n = 6;
	pthread_mutex_lock(&lk);
	c = cam(num);
	if (c && write) {
		(*env)->GetIntArrayRegion(env, data, 0, n, c->set);
		db_save();
	} else if (c) {
		(*env)->SetIntArrayRegion(env, data, 0, n, c->set);
	}
	pthread_mutex_unlock(&lk);
	return c ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_www_glinkwin_com_netcamera_CameraMgr_CameraGetVideoSet(JNIEnv *env, jobject self,
		jint num, jintArray data)
{
	return video_set(env, num, data, 0);
}

JNIEXPORT jint JNICALL Java_www_glinkwin_com_netcamera_CameraMgr_CameraSetVideoSet(JNIEnv *env, jobject self,
		jint num, jintArray data)
{
	return video_set(env, num, data, 1);
}

JNIEXPORT jint JNICALL Java_www_glinkwin_com_netcamera_CameraMgr_CameraAlarmEn(JNIEnv *env, jobject self, jint num)
{
	struct cam *c = cam(num);
	return c ? c->alarm : 0;
}

/* ---- Net ---- */

static struct link *link_of(int obj)
{
	return obj >= 1 && obj <= MAXOBJ && links[obj - 1].used ? &links[obj - 1] : NULL;
}

/* Sends n little-endian ints (then zeros up to len bytes) to the app's port. */
static void send_ints(const int *v, int n, int len)
{
	unsigned char b[768] = { 0 };
	struct sockaddr_in to;
	int i;
	for (i = 0; i < n; i++) {
		b[4 * i] = v[i];
		b[4 * i + 1] = v[i] >> 8;
		b[4 * i + 2] = v[i] >> 16;
		b[4 * i + 3] = v[i] >> 24;
	}
	if (sock < 0 || appport == 0)
		return;
	memset(&to, 0, sizeof to);
	to.sin_family = AF_INET;
	to.sin_port = htons(appport);
	to.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	sendto(sock, b, len, 0, (struct sockaddr *)&to, sizeof to);
}

/* call with lk held */
static void report(int obj)
{
	struct link *l = &links[obj - 1];
	int v[5] = { 0, obj, l->status, l->host, 0 };
	send_ints(v, 5, 20);
}

/* Net.netInit: the UDP port it bound; the addresses are not needed to reach 127.0.0.1. */
JNIEXPORT jint JNICALL Java_www_glinkwin_com_netcamera_Net_GCObjInit(JNIEnv *env, jobject self,
		jint port, jint localIp, jint gatewayIp)
{
	pthread_mutex_lock(&lk);
	if (sock < 0)
		sock = socket(AF_INET, SOCK_DGRAM, 0);
	appport = port;
	pthread_mutex_unlock(&lk);
	return sock >= 0 ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_www_glinkwin_com_netcamera_Net_CObjNew(JNIEnv *env, jobject self, jint camobj)
{
	int i, r = 0;
	pthread_mutex_lock(&lk);
	for (i = 0; i < MAXOBJ && cam(camobj - 1) && !r; i++)
		if (!links[i].used) {
			memset(&links[i], 0, sizeof links[i]);
			links[i].used = 1;
			links[i].cam = camobj - 1;
			links[i].vx = (SCENE_W - STREAM_W) / 2;
			links[i].vy = (SCENE_H - STREAM_H) / 2;
			r = i + 1;
		}
	pthread_mutex_unlock(&lk);
	return r;
}

/* The link object of the camera with this cid, 0 for none. */
JNIEXPORT jint JNICALL Java_www_glinkwin_com_netcamera_Net_CObjGet(JNIEnv *env, jobject self, jstring cid)
{
	const char *c = (*env)->GetStringUTFChars(env, cid, NULL);
	int i, r = 0;
	if (!c)
		return 0;
	pthread_mutex_lock(&lk);
	for (i = 0; i < MAXOBJ && !r; i++)
		if (links[i].used && strcmp(cams[links[i].cam].cid, c) == 0)
			r = i + 1;
	pthread_mutex_unlock(&lk);
	(*env)->ReleaseStringUTFChars(env, cid, c);
	return r;
}

static void set_status(int obj, int status, int host)
{
	pthread_mutex_lock(&lk);
	links[obj - 1].status = status;
	links[obj - 1].host = host;
	report(obj);
	pthread_mutex_unlock(&lk);
}

/* The camera's view: the scene through the window at (vx, vy). */
static void render(unsigned short *pix, int vx, int vy)
{
	int x, y;
	for (y = 0; y < STREAM_H; y++)
		for (x = 0; x < STREAM_W; x++) {
			int r = (x + vx) * 255 / (SCENE_W - 1), g = (y + vy) * 255 / (SCENE_H - 1), b = 0x60;
			pix[y * STREAM_W + x] = (r >> 3) << 11 | (g >> 2) << 5 | b >> 3;
		}
}

/* Blocking: links, then streams at the camera's fps setting. */
JNIEXPORT jint JNICALL Java_www_glinkwin_com_netcamera_Net_CObjRun(JNIEnv *env, jobject self, jint obj)
{
	static const int steps[] = { 1, 3, 5, LKSTS_IDFOK };
	static unsigned short pix[MAXOBJ][STREAM_W * STREAM_H];
	struct link *l;
	struct timespec next;
	int i, fps, vx, vy;

	pthread_mutex_lock(&lk);
	l = link_of(obj);
	if (l && l->running)
		l = NULL;
	if (l)
		l->running = 1;
	pthread_mutex_unlock(&lk);
	if (!l)
		return 0;
	for (i = 0; i < 4; i++) {
		set_status(obj, steps[i], steps[i] == LKSTS_IDFOK ? HOST_READY : 0);
		usleep(150 * 1000);
	}
	clock_gettime(CLOCK_MONOTONIC, &next);
	for (;;) {
		pthread_mutex_lock(&lk);
		fps = cams[l->cam].set[1];
		vx = l->vx;
		vy = l->vy;
		pthread_mutex_unlock(&lk);
		if (fps < 1 || fps > 30)
			fps = 10;
		render(pix[obj - 1], vx, vy);
		stream_put(obj, pix[obj - 1], STREAM_W, STREAM_H, (unsigned int)time(NULL));
		next.tv_nsec += 1000000000 / fps;	/* a steady rate: sleep to the next frame's time */
		if (next.tv_nsec >= 1000000000) {
			next.tv_sec++;
			next.tv_nsec -= 1000000000;
		}
		clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
	}
	return 1;
}

/* Asks the camera for its status; it answers with a link status datagram. */
JNIEXPORT jint JNICALL Java_www_glinkwin_com_netcamera_Net_CObjUpdateSts(JNIEnv *env, jobject self, jint obj)
{
	int ok;
	pthread_mutex_lock(&lk);
	ok = link_of(obj) != NULL;
	if (ok)
		report(obj);
	pthread_mutex_unlock(&lk);
	return ok;
}

/* Command 1: is the link up (1) or not (0). Other commands are unknown to the stand-in: -1. */
JNIEXPORT jint JNICALL Java_www_glinkwin_com_netcamera_Net_CObjCmd(JNIEnv *env, jobject self, jint obj, jint cmd)
{
	struct link *l;
	int r = -1;
	pthread_mutex_lock(&lk);
	l = link_of(obj);
	if (l && cmd == 1)
		r = l->status >= LKSTS_IDFOK;
	pthread_mutex_unlock(&lk);
	return r;
}

static int clamp(int v, int max)
{
	return v < 0 ? 0 : v > max ? max : v;
}

/* Moves the view window by (dx, dy) scene pixels, within the scene; shows from the next frame. */
JNIEXPORT jint JNICALL Java_www_glinkwin_com_netcamera_Net_CObjAdjView(JNIEnv *env, jobject self,
		jint obj, jint dx, jint dy)
{
	struct link *l;
	pthread_mutex_lock(&lk);
	l = link_of(obj);
	if (l) {
		l->vx = clamp(l->vx + dx, SCENE_W - STREAM_W);
		l->vy = clamp(l->vy + dy, SCENE_H - STREAM_H);
	}
	pthread_mutex_unlock(&lk);
	return l ? 1 : 0;
}

/* The camera answers with its alarm list datagram (type 2). */
JNIEXPORT jint JNICALL Java_www_glinkwin_com_netcamera_Net_CObjGetAlarmList(JNIEnv *env, jobject self, jint obj)
{
	int ok, v[2] = { 2, obj };
	pthread_mutex_lock(&lk);
	ok = link_of(obj) != NULL && links[obj - 1].status >= LKSTS_IDFOK;
	if (ok)
		send_ints(v, 2, 8 + 32 * 16);
	pthread_mutex_unlock(&lk);
	return ok;
}
