#!/usr/bin/env bash
# Android build steps that Maven lacks: the AARs' classes onto the class path, R from Debian's aapt,
# and the packaged resources that Robolectric reads in its default (binary) resource mode.
# Usage: android.sh BASEDIR BUILDDIR APP_PACKAGE   (called by pom.xml in generate-sources)
set -euo pipefail
base=$1; out=$2; pkg=$3
aars=$out/aars
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-config/com/android/tools"

res_args=(); extra=()
for f in "$out"/aar-files/*.aar; do
  d=$aars/$(basename "$f" .aar)
  [ -d "$d" ] && [ "$d" -nt "$f" ] || { rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; }
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out/classes" -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out/classes" -x 'META-INF/*'; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    [ -n "$p" ] && extra+=("$p")
  fi
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
IFS=: ; extras="${extra[*]}"; unset IFS
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --custom-package "$pkg" --extra-packages "$extras"

cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=$pkg
PROPS

# The native library openCVAndroid behind ImgCorrection.exposureCorrection (C, libjpeg), for the JVM
# that runs the tests (surefire adds $out/native to java.library.path).
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out/native"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
  -o "$out/native/libopenCVAndroid.so" "$base/src/main/c/openCVAndroid.c" -ljpeg -lm
