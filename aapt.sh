#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks each AAR that maven-dependency-plugin copied,
# puts its classes on the class path, merges the assets, and makes R and the resource APK with aapt.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aars" "$T/assets"
mkdir -p "$T/aars" "$T/assets" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=()
pkgs=()
for f in "$T"/aar-deps/*.aar; do
    d=$T/aars/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    dest=$T/classes
    case $(basename "$f") in androidx.test*) dest=$T/test-classes;; esac
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qqo "$jar" -d "$dest" -x 'META-INF/*'
    done
    [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
    if [ -d "$d/res" ] && [ "$dest" = "$T/classes" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -A "$T/assets" \
    -J "$T/generated-sources/r" -F "$T/flashlight.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/flashlight.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
PROPS
