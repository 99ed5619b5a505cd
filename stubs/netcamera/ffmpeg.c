/*
 * Stand-in for the camera SDK's decoder library libffmpeg.so - not FFmpeg and not the
 * vendor's code. The stand-in camera (netcamera.c) sends raw RGB565 frames, so decoding is
 * taking the newest frame of a link object, drawing it into the Java Bitmap through its own
 * Java method Bitmap.setPixels (there is no libjnigraphics under Robolectric) and keeping
 * the play counters FFmpeg.decoder() reads from the buffer.
 * Only the FFmpeg natives the app reaches are here: CObjNew, DecoderWidth, DecoderHeight,
 * DecoderInit, DecoderFrame and DecoderFree (the end of FFmpeg.decoder()).
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include "stream.h"

#define MAXSTREAM 16
#define MAXDEC 32
#define TIMES_AT 2228	/* FFmpeg.decoder(): 4 ints at 2228..2243 of the buffer */

static pthread_mutex_t lk = PTHREAD_MUTEX_INITIALIZER;

static struct stream {
	int netobj;		/* 0: free */
	int w, h;
	unsigned int seq;	/* frames put so far */
	unsigned int secs;	/* camera time of the newest frame */
	unsigned short pix[STREAM_W * STREAM_H];
} streams[MAXSTREAM];

static struct decoder {
	int used;
	int netobj;		/* the link object whose frames it decodes */
	int w, h;		/* frame size the Java side was last told */
	unsigned int seq;	/* stream frame last decoded */
	int frames;		/* frames decoded since DecoderInit */
	unsigned int first, last; /* camera time of the first and the newest of them */
} decs[MAXDEC];

static struct stream *find_stream(int netobj, int create)
{
	int i;
	for (i = 0; i < MAXSTREAM; i++)
		if (streams[i].netobj == netobj)
			return &streams[i];
	if (create)
		for (i = 0; i < MAXSTREAM; i++)
			if (streams[i].netobj == 0) {
				streams[i].netobj = netobj;
				return &streams[i];
			}
	return NULL;
}

void stream_put(int netobj, const unsigned short *rgb565, int w, int h, unsigned int secs)
{
	struct stream *s;
	if (netobj == 0 || w <= 0 || h <= 0 || w * h > STREAM_W * STREAM_H)
		return;
	pthread_mutex_lock(&lk);
	s = find_stream(netobj, 1);
	if (s) {
		memcpy(s->pix, rgb565, sizeof(short) * w * h);
		s->w = w;
		s->h = h;
		s->secs = secs;
		s->seq++;
	}
	pthread_mutex_unlock(&lk);
}

static struct decoder *dec(int obj)
{
	return obj >= 1 && obj <= MAXDEC && decs[obj - 1].used ? &decs[obj - 1] : NULL;
}

/* FFmpeg.CObjNew(type): the app passes its link object (camObj). */
JNIEXPORT jint JNICALL Java_www_glinkwin_com_netcamera_FFmpeg_CObjNew(JNIEnv *env, jobject self, jint netobj)
{
	int i, r = 0;
	if (netobj == 0)
		return 0;
	pthread_mutex_lock(&lk);
	for (i = 0; i < MAXDEC && !r; i++)
		if (!decs[i].used) {
			memset(&decs[i], 0, sizeof decs[i]);
			decs[i].used = 1;
			decs[i].netobj = netobj;
			decs[i].w = STREAM_W;
			decs[i].h = STREAM_H;
			r = i + 1;
		}
	pthread_mutex_unlock(&lk);
	return r;
}

JNIEXPORT jint JNICALL Java_www_glinkwin_com_netcamera_FFmpeg_DecoderWidth(JNIEnv *env, jobject self, jint obj)
{
	struct decoder *d = dec(obj);
	return d ? d->w : 0;
}

JNIEXPORT jint JNICALL Java_www_glinkwin_com_netcamera_FFmpeg_DecoderHeight(JNIEnv *env, jobject self, jint obj)
{
	struct decoder *d = dec(obj);
	return d ? d->h : 0;
}

/* Starts over: the newest frame of the stream is the next one decoded. */
JNIEXPORT jint JNICALL Java_www_glinkwin_com_netcamera_FFmpeg_DecoderInit(JNIEnv *env, jobject self, jint obj)
{
	struct decoder *d;
	pthread_mutex_lock(&lk);
	d = dec(obj);
	if (d) {
		d->seq = 0;
		d->frames = 0;
		d->first = d->last = 0;
	}
	pthread_mutex_unlock(&lk);
	return d ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_www_glinkwin_com_netcamera_FFmpeg_DecoderFree(JNIEnv *env, jobject self, jint obj)
{
	struct decoder *d;
	pthread_mutex_lock(&lk);
	d = dec(obj);
	if (d)
		d->used = 0;
	pthread_mutex_unlock(&lk);
	return d ? 1 : 0;
}

static void put_le(jbyte *p, unsigned int v)
{
	p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

/*
 * Returns as FFmpeg.decoder() reads it: 0 no new frame yet (it sleeps 25 ms), 1 a frame was
 * drawn into bitmap and the play counters put at 2228 (frames decoded, time of the first,
 * time of the newest, playTimes = time of this frame; seconds of the camera's clock),
 * (w << 16) | h the frame size changed, -2 the bitmap could not be drawn and is to be rebuilt.
 */
JNIEXPORT jint JNICALL Java_www_glinkwin_com_netcamera_FFmpeg_DecoderFrame(JNIEnv *env, jobject self,
		jint obj, jbyteArray buf, jobject bitmap)
{
	struct decoder *d;
	struct stream *s;
	jint *argb, times[4];
	jintArray arr;
	jmethodID setPixels;
	int i, w, h;

	pthread_mutex_lock(&lk);
	d = dec(obj);
	s = d ? find_stream(d->netobj, 0) : NULL;
	if (!s || s->seq == d->seq || bitmap == NULL) {
		pthread_mutex_unlock(&lk);
		return 0;
	}
	if (s->w != d->w || s->h != d->h) {
		d->w = w = s->w;
		d->h = h = s->h;
		pthread_mutex_unlock(&lk);
		return (w << 16) | h;
	}
	w = s->w;
	h = s->h;
	argb = malloc(sizeof(jint) * w * h);
	if (!argb) {
		pthread_mutex_unlock(&lk);
		return 0;
	}
	for (i = 0; i < w * h; i++) {
		unsigned int p = s->pix[i], r = p >> 11, g = (p >> 5) & 0x3f, b = p & 0x1f;
		argb[i] = 0xff000000u | ((r << 3 | r >> 2) << 16) | ((g << 2 | g >> 4) << 8) | (b << 3 | b >> 2);
	}
	d->seq = s->seq;
	d->frames++;
	if (d->first == 0)
		d->first = s->secs;
	d->last = s->secs;
	times[0] = d->frames;
	times[1] = d->first;
	times[2] = d->last;
	times[3] = s->secs;
	pthread_mutex_unlock(&lk);

	if (buf != NULL && (*env)->GetArrayLength(env, buf) >= TIMES_AT + 16) {
		jbyte le[16];
		for (i = 0; i < 4; i++)
			put_le(le + 4 * i, times[i]);
		(*env)->SetByteArrayRegion(env, buf, TIMES_AT, 16, le);
	}
	arr = (*env)->NewIntArray(env, w * h);
	if (arr == NULL) {
		free(argb);
		(*env)->ExceptionClear(env);
		return 0;
	}
	(*env)->SetIntArrayRegion(env, arr, 0, w * h, argb);
	free(argb);
	setPixels = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "setPixels", "([IIIIIII)V");
	if (setPixels != NULL)
		(*env)->CallVoidMethod(env, bitmap, setPixels, arr, 0, w, 0, 0, w, h);
	(*env)->DeleteLocalRef(env, arr);
	if ((*env)->ExceptionCheck(env)) {	/* e.g. recycled or too small */
		(*env)->ExceptionClear(env);
		return -2;
	}
	return 1;
}
