#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (their classes go into target/classes) and runs aapt over
# the app's res/ and theirs: it writes R for the app and for each AAR package, and the resource
# package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
target=target
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r"
res=(-S src/main/res)
packages=()
for aar in $(tr ':' ' ' < "$target/aar-classpath.txt"); do
    dir="$target/aar/$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")-$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
        done
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -m \
    -J "$target/generated-sources/r" --custom-package com.galsator.application.bluemeter \
    --extra-packages "$extra" -F "$target/resources.ap_"
