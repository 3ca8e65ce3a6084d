#!/bin/bash
# Resource step of the build: the AARs that maven-dependency-plugin copied under target/aars
# are unpacked; they hand their classes to the class path (target/classes) and their res/ to aapt, which makes R
# for the app, for com.shadow.lib, for the tab layout stand-in and for every library package, and the resource package
# that Robolectric loads (target/resources.ap_).
set -e
cd "$(dirname "$0")/.."
T=target
GEN=$T/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$GEN"
mkdir -p "$GEN" "$T/classes"

for aar in $(find "$T/aars" -name '*.aar' | sort); do
    dir="${aar%.aar}"
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
done

RES_ARGS=(-S src/main/res)
PACKAGES=com.shadow.lib:com.flyco.tablayout
while IFS= read -r manifest; do
    dir=$(dirname "$manifest")
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$T/classes" 2>/dev/null || true
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
        PACKAGES="$PACKAGES:$pkg"
    fi
done < <(find "$T/aars" -name AndroidManifest.xml | sort)

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" -A src/main/assets \
    -I "$FRAMEWORK" -J "$GEN" -F "$T/resources.ap_" \
    --extra-packages "$PACKAGES"
