#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files (their classes into target/classes) and
# links the app's, Capacitor's and the AARs' resources with aapt into target/resources.ap_, the
# resource apk that Robolectric reads, writing each library's R into target/generated-sources/r.
# usage: scripts/android-prep.sh <Capacitor's src/main folder>
set -euo pipefail
CAP=$1
T=target
rm -rf $T/generated-sources/r $T/merged-assets $T/aars
mkdir -p $T/generated-sources/r $T/merged-assets $T/aars $T/classes
for f in $T/aar-files/*.aar; do
  d=$T/aars/$(basename "$f" .aar)
  unzip -qq -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qq -o "$j" -d $T/classes -x 'META-INF/*'; fi
  done
done
# aapt 1 does not read aapt2's <id name="x"/>
grep -rlE '<id name=' $T/aars/*/res | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
RES=(-S src/main/res -S "$CAP/res")
PKGS=(com.getcapacitor.android)
cp -r "$CAP/assets/." $T/merged-assets/
for d in $T/aars/*/; do
  if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." $T/merged-assets/; fi
  p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  # the smoothstreaming R is committed with the app's sources
  case "$p" in ''|com.google.android.exoplayer2.source.smoothstreaming) ;; *) PKGS+=("$p") ;; esac
done
aapt package -f --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${RES[@]}" -A $T/merged-assets \
  --extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F $T/resources.ap_ -m -J $T/generated-sources/r
# the app's R is committed in src/main/java
rm $T/generated-sources/r/com/torridex/app/R.java
