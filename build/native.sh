#!/bin/bash
# Builds the JNI shims behind cn.zalnera.AudioEncoder(S) into target/native (java.library.path of tests and the start).
set -e
cd "$(dirname "$0")/.."
JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p target/native
for variant in "lamemp3:" "lamemp3_s:-DSPEECH"; do
    name=${variant%%:*}; flag=${variant#*:}
    gcc -shared -fPIC -O2 $flag -I"$JH/include" -I"$JH/include/linux" stubs/jni/lamemp3.c -lmp3lame -o "target/native/lib$name.so"
done
