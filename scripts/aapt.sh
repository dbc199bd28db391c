#!/usr/bin/env bash
# Maven puts no AAR on a class path. This unpacks the AARs that the build copied to target/aars,
# puts their classes into target/classes, links their resources with the app's own through Debian's
# aapt (R.java for the app and for every AAR package that has resources), and writes the file by
# which Robolectric finds the linked app.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/assets"
res=()
pkgs=()
for aar in "$T"/aars/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*'; fi
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
        pkgs+=("$pkg")
        # The androidx AARs that firebase-messaging brings declare the same attributes as the
        # support 25.3.1 line in other formats, so aapt cannot link both. The app is written
        # against the support line: androidx code still gets its R class, without its own entries.
        case "$pkg" in androidx.*) ;; *) res+=(-S "$d/res") ;; esac
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -F "$T/resources.ap_"
# The app keeps its own com.ixteria.android.Manifest; aapt writes one too for the declared permission.
rm -f "$T/generated-sources/r/com/ixteria/android/Manifest.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=com.ixteria.android
PROPS
