#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files (their classes onto the class path) and
# links the app's resources with theirs through aapt: target/resources.ap_ and the R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res_args=()
packages=()
for f in "$T"/aar-files/*.aar; do
  name=$(basename "$f" .aar)
  dir="$T/aar/$name"
  mkdir -p "$dir"
  unzip -qo "$f" -d "$dir"
  dest="$T/classes"
  case "$name" in androidx.test.*) dest="$T/test-classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qqo "$jar" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
# aapt v1 refuses a second enum/flag definition of one attr: ultimaterecyclerview repeats
# swipelayout's drag_edge and show_mode, so its copies become bare declarations.
for v in "$T"/aar/com.marshalchen.ultimaterecyclerview.library/res/values*/*.xml; do
  [ -f "$v" ] || continue
  perl -0pi -e 's#<attr (?:format="[^"]*" )?name="(drag_edge|show_mode)"(?: format="[^"]*")?>.*?</attr>#<attr name="$1"/>#gs' "$v"
done
# the assets merged as in an APK: the AARs' (the pickers' font), then the app's own over them
mkdir -p src/main/assets
rm -rf "$T/assets" && mkdir "$T/assets"
for a in "$T"/aar/*/assets src/main/assets; do cp -r "$a/." "$T/assets"; done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'com.fenbevan.getapp' | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
  -A "$T/assets" -J "$T/generated-sources/r" -F "$T/resources.ap_"
