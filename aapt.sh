#!/usr/bin/env bash
# Unpacks the support-library AARs that Maven copied under BUILD/aar and runs aapt: R.java for the app and
# every library package, and the resource APK that Robolectric reads. Usage: aapt.sh BUILD
set -euo pipefail
build=$1
cd "$(dirname "$0")"
res=()
packages=()
for scope in main test; do
    classes=$build/classes
    [ "$scope" = test ] && classes=$build/test-classes
    mkdir -p "$classes"
    for aar in "$build"/aar/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir=$build/aar/unpacked/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ ! -e "$jar" ] || unzip -qo "$jar" -d "$classes"
        done
        if [ "$scope" = main ]; then
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
mkdir -p "$build/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$build/generated-sources/r" -F "$build/resources.ap_"
