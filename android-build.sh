#!/usr/bin/env bash
# Android steps of the Maven build (phase generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aar, makes R with aapt, compiles the AIDL interfaces,
# writes BuildConfig and the file through which Robolectric finds the manifest and resources.
# Argument 1: the value of BuildConfig.USE_FAKE_CONFIG; argument 2: the subdomain that fills the
# manifest's ${galvolinSubdomain} (the scheme of ActionActivity's links).
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/generated-sources/aidl $T/aar-unpacked

sed "s/\${galvolinSubdomain}/${2:-demo}/g" src/main/AndroidManifest.xml > $T/AndroidManifest.xml

res_args=()
packages=()
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-unpacked/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    packages+=("$pkg")
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M $T/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_

for f in $(find src/main/aidl -name '*.aidl' 2>/dev/null); do
    grep -q '^parcelable' "$f" || aidl -Isrc/main/aidl -o$T/generated-sources/aidl "$f"
done

mkdir -p $T/generated-sources/r/com/galvolin/sdk
cat > $T/generated-sources/r/com/galvolin/sdk/BuildConfig.java <<EOF
package com.galvolin.sdk;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.galvolin.sdk";
    public static final boolean USE_FAKE_CONFIG = ${1:-false};
}
EOF

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_custom_package=com.galvolin.sdk
EOF
