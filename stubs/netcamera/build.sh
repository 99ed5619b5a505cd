#!/bin/sh
# Builds the stand-in camera SDK (not the vendor's libraries; see netcamera.c and ffmpeg.c):
#   build.sh OUTDIR  ->  OUTDIR/libffmpeg.so and OUTDIR/libnetcamera.so (which links to libffmpeg)
set -e
out=${1:?usage: build.sh OUTDIR}
src=$(cd "$(dirname "$0")" && pwd)
jh=${JAVA_HOME:-}
if [ ! -f "$jh/include/jni.h" ]; then
	jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$out"
cflags="-shared -fPIC -O2 -Wall -I$jh/include -I$jh/include/linux"
gcc $cflags -Wl,-soname,libffmpeg.so -o "$out/libffmpeg.so" "$src/ffmpeg.c" -lpthread
gcc $cflags -Wl,-soname,libnetcamera.so -o "$out/libnetcamera.so" "$src/netcamera.c" \
	-L"$out" -lffmpeg -Wl,-rpath,'$ORIGIN' -lpthread
