#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into $T/aars (compile scope) and $T/test-aars (test scope),
# puts their classes on the class path and runs aapt over the app's res and every AAR's res to
# make R. $1 is the build directory (target by default).
set -e
cd "$(dirname "$0")/.."
T=$(mkdir -p "${1:-target}" && cd "${1:-target}" && pwd)
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
S="" P=""
unpack() { # $1 = aar, $2 = classes dir
  local a=$1 d=${1%.aar}
  mkdir -p "$d"; (cd "$d" && unzip -qo "$a" </dev/null)
  [ -f "$d/classes.jar" ] && (cd "$2" && unzip -qo "$d/classes.jar" -x 'META-INF/*' </dev/null 2>&1 | grep -v 'not matched' || true)
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
}
for a in "$T"/aars/*.aar; do [ -f "$a" ] && unpack "$a" "$T/classes"; done
# test-scope AARs (those that Robolectric brings) that the app itself does not use
for a in "$T"/test-aars/*.aar; do [ -f "$a" ] && [ ! -f "$T/aars/${a##*/}" ] && unpack "$a" "$T/test-classes"; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "${P#:}" </dev/null
# Robolectric finds the app's resources through this file on the class path.
mkdir -p "$T/classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=uz.invideo.mobile.invideo\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/classes/com/android/tools/test_config.properties"
