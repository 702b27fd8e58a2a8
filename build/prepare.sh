#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpacks the AARs that Maven copied into target/aar
# (classes into target/classes, res and assets for aapt), runs Debian's aapt over the app's and the AARs'
# resources to make R and resources.ap_, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=$base/target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/assets" "$t/generated-test-resources/com/android/tools"
res=()
pkgs=()
for aar in "$t"/aar/*.aar; do
    # The AndroidX AARs (pulled in by play-services and Robolectric) bring classes only: the app's resources
    # come from the support library, whose resource names AndroidX repeats.
    classes_only=; case $(basename "$aar") in androidx.*) classes_only=1 ;; esac
    d=$t/aar-unpacked/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && unzip -qqo "$aar" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*' || true
        for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qqo "$jar" -d "$t/classes" -x 'META-INF/*' || true; done
        [ -z "$classes_only" ] && [ -d "$d/assets" ] && cp -r "$d/assets/." "$t/assets/"
    fi
    if [ -z "$classes_only" ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
[ -d src/main/assets ] && cp -r src/main/assets/. "$t/assets/"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A "$t/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"
cat > "$t/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.wellano.android.solomo.app
PROPS
