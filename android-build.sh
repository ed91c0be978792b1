#!/usr/bin/env bash
# Android step of the build (run by Maven in generate-sources, after the AARs are copied to
# target/aar): each AAR is unpacked, its classes go to target/classes (androidx.test:monitor,
# Robolectric's, to target/test-classes), and Debian's aapt compiles src/main/res with every AAR's
# res/ into R for ru.welsavia.channelone and for each AAR's package, and into the resource apk
# that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"

res=(-S src/main/res)
packages=()
for file in target/aar/*.aar; do
    aar=${file%.aar}
    unzip -qo "$file" classes.jar AndroidManifest.xml 'res/*' -d "$aar"
    classes=target/classes
    [ "$aar" = target/aar/monitor ] && classes=target/test-classes
    mkdir -p "$classes"
    unzip -qo "$aar/classes.jar" -d "$classes"
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)

mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" "${assets[@]}" \
    --custom-package ru.welsavia.channelone \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/r \
    -F target/resources.ap_
# The permissions' Manifest class is checked in.
rm -f target/generated-sources/r/ru/welsavia/channelone/Manifest.java
