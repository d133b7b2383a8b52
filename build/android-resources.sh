#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the classes of every AAR dependency into
# target/classes, links the app's and the AARs' resources with Debian's aapt into R.java and
# target/resources.ap_, and writes the config through which Robolectric finds them.
set -euo pipefail
base="$1"; frameworkres="$2"
target="$base/target"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar-res"
resdirs=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-res/$name"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' -d "$dir" 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resdirs+=(-S "$dir/res")
    fi
done
aapt package -f --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" \
    -A "$base/src/main/assets" -I "$frameworkres" -m -J "$target/generated-sources/r" \
    --extra-packages android.support.compat:android.support.coordinatorlayout:android.support.mediacompat:android.support.v7.appcompat \
    -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.torvozo.salamat
PROPS
