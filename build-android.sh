#!/bin/sh
# Unpacks the AAR dependencies onto the class path and generates R with Debian's aapt.
set -e
T=target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/test-classes $T/generated-sources/r $T/test-classes/com/android/tools
extract() { # $1 = zip, $2 = dir
  if command -v unzip >/dev/null 2>&1; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}
RES=""
PKGS=""
for kind in aar aar-test; do
  if [ "$kind" = aar ]; then OUT=$T/classes; else OUT=$T/test-classes; fi
  for a in $T/$kind/*.aar; do
    if [ ! -f "$a" ]; then continue; fi
    d=$T/aar-x/$(basename "$a" .aar)
    mkdir -p "$d"
    extract "$(pwd)/$a" "$d"
    if [ -f "$d/classes.jar" ]; then extract "$(pwd)/$d/classes.jar" $OUT; fi
    for j in "$d"/libs/*.jar; do
      if [ -f "$j" ]; then extract "$(pwd)/$j" $OUT; fi
    done
    if [ "$kind" = aar ]; then
      if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
      if [ -n "$p" ]; then PKGS="$PKGS:$p"; fi
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
 -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "${PKGS#:}" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$T/resources.ap_
android_custom_package=pt.aldalor.turismocentroportugal
PROPS
