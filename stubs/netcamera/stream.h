/*
 * Stand-in for the camera SDK (libnetcamera + libffmpeg) - NOT the vendor's code.
 * The hand-off between the two stand-in libraries: libnetcamera (the camera link)
 * puts each video frame the camera sends into libffmpeg, whose decoder objects
 * bound to that link object take the newest frame from there.
 */
#ifndef STUB_STREAM_H
#define STUB_STREAM_H

#define STREAM_W 320	/* the stand-in camera streams QVGA */
#define STREAM_H 240

/* A raw RGB565 frame of w*h pixels from link object netobj, stamped with the
 * camera's clock in seconds. Copied; the caller keeps its buffer. */
void stream_put(int netobj, const unsigned short *rgb565, int w, int h, unsigned int secs);

#endif
