#!/usr/bin/env bash
# exec-maven-plugin, generate-sources, after dependency:copy-dependencies put the AARs in target/aars(-test)/.
# aapt: R for the app and every AAR package, and target/resources.ap_ that Robolectric reads;
# aidl: Java for src/main/aidl; each AAR's classes.jar unzipped into target/classes.
set -euo pipefail
BASE="$1"; TARGET="$2"
FW=/usr/share/android-framework-res/framework-res.apk
AARS="$TARGET/aars"; AARS_TEST="$TARGET/aars-test"; RDIR="$TARGET/generated-sources/r"
command -v aapt >/dev/null && command -v aidl >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install aapt android-framework-res aidl" >&2; exit 1; }

unpack() { for a in "$1"/*.aar; do   # X.aar -> X/
  if [ -f "$a" ]; then d="${a%.aar}"; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$a"); fi; done; }
extract() { mkdir -p "$2"; for j in "$1"/*/classes.jar "$1"/*/libs/*.jar; do
  if [ -f "$j" ]; then (cd "$2" && jar xf "$j"); fi; done; rm -f "$2/META-INF/MANIFEST.MF"; }
unpack "$AARS"; if [ -d "$AARS_TEST" ]; then unpack "$AARS_TEST"; fi

# aapt2-only shorthand rejected by aapt1 ("Found tag id where item is expected"):
for f in "$AARS"/*/res/values*/*.xml; do
  if [ -f "$f" ]; then sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$f"; fi; done

res=(-S "$BASE/src/main/res"); pkgs=(); assets=()
for d in "$AARS"/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2 || true)
  if [ -n "$p" ]; then pkgs+=("$p"); fi
done
if [ -d "$BASE/src/main/assets" ]; then assets=(-A "$BASE/src/main/assets"); fi
rm -rf "$RDIR"; mkdir -p "$RDIR"
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$FW" -J "$RDIR" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$TARGET/resources.ap_"
ADIR="$TARGET/generated-sources/aidl"; rm -rf "$ADIR"; mkdir -p "$ADIR"
find "$BASE/src/main/aidl" -name '*.aidl' -exec aidl -I"$BASE/src/main/aidl" -o"$ADIR" {} \;
extract "$AARS" "$TARGET/classes"                                    # compile + test class path
if [ -d "$AARS_TEST" ]; then extract "$AARS_TEST" "$TARGET/test-classes"; fi   # Robolectric's androidx.test:monitor
