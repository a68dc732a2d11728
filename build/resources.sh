#!/bin/bash
# Unpacks the AAR dependencies (Maven can't) and runs Debian's aapt: R.java and the resource file
# that Robolectric loads. Called by the pom in generate-sources with the build directory.
set -e
out="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/tmp"
res_args=()
for kind in main test; do
    dest="$out/classes"; [ "$kind" = test ] && dest="$out/test-classes"
    for aar in "$out/aars/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$out/aars/unpacked/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
            for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
                [ -e "$jar" ] && unzip -qq -o "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
            done
        fi
        [ "$kind" = main ] && [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    done
done
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -J "$out/generated-sources/r" \
    -F "$out/resources.ap_" \
    --extra-packages com.bratavan.projects:com.bratavan.ui:android.support.v7.appcompat:android.support.design:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:android.support.transition:android.support.v7.cardview
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.bratavan.ashland.android
PROPS
