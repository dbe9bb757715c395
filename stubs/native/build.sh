#!/usr/bin/env bash
# Builds the native stand-in (stubs/native/standin.c) for this machine into $1/native, as the APK's
# lib folder holds it: libhpatchz.so and libhappyfish.<md5 of the file>.so.
set -euo pipefail
out="$1/native"
src="$(dirname "$0")/standin.c"
rm -rf "$out" && mkdir -p "$out"
jdk="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
gcc -shared -fPIC -O1 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libhpatchz.so" "$src"
cp "$out/libhpatchz.so" "$out/libhappyfish.so"
mv "$out/libhappyfish.so" "$out/libhappyfish.$(md5sum "$out/libhappyfish.so" | cut -c1-32).so"
