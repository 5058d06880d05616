#!/bin/bash
# Unpacks the support-library AARs onto the class path and runs Debian's aapt over the
# app's resources, generating R for both apps and the libraries, and target/resources.ap_.
set -e
cd "$(dirname "$0")/.."
T="${1:-target}"
mkdir -p $T/classes $T/aar $T/generated-sources/r
RES_ARGS=""
PKGS="fr.braratec.printoid.wear"
for f in $T/aar-files/*.aar; do
  [ -e "$f" ] || continue
  n=$(basename "$f" .aar)
  d=$T/aar/$n
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$f" -d "$d"
  fi
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS="$RES_ARGS -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS="$PKGS:$p"
  fi
done
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES_ARGS $ASSETS \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$PKGS" -F $T/resources.ap_
# The permission the manifest declares makes aapt write a Manifest class as well; the app keeps
# its own Manifest$permission, so the generated one is dropped.
rm -f $T/generated-sources/r/fr/braratec/octodroid/Manifest.java
