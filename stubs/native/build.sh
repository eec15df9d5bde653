#!/usr/bin/env bash
# Builds the native stand-ins (see each .c file) and the host app's raw/volar archive for the tests.
# Usage: build.sh <maven target dir> <java.home>
set -euo pipefail
target=$1
jdk=$2
here=$(cd "$(dirname "$0")" && pwd)
cc=(gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -I"$target/jni-headers")
arch=$(uname -m)   # what CPU.getArchString() answers
sdk=35             # Build.VERSION.SDK_INT under Robolectric (robolectric.properties)

mkdir -p "$target/native" "$target/volar/$arch" "$target/volar/test-assets" "$target/host-res/raw"
"${cc[@]}" -o "$target/native/libcpu-detect.so" "$here/cpu-detect.c"
"${cc[@]}" -o "$target/volar/$arch/libvvplayer.so" "$here/vvplayer.c" -lpthread
"${cc[@]}" -o "$target/volar/$arch/libffmpeg.so" "$here/empty.c"
"${cc[@]}" -o "$target/volar/$arch/libomx-$sdk.so" "$here/empty.c"
for n in 234 360 540 720; do
    printf 'stand-in h264 test frame %s\n' "$n" > "$target/volar/test-assets/h264-$n.frame"
done
echo 74 > "$target/volar/.version"
echo 1 > "$target/volar/.revision"
rm -f "$target/host-res/raw/volar.7z"
(cd "$target/volar" && 7z a -bd -y -m0=lzma2 -mf=off "$target/host-res/raw/volar.7z" "$arch" test-assets .version .revision > /dev/null)
