#!/bin/bash
# generate-sources: AAR classes -> target/classes (test-only AARs -> target/test-classes);
# AAR res patched for aapt 1; aapt -> target/generated-sources/r/**/R.java + target/resources.ap_
set -euo pipefail
T=target; FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f $FW ] \
  || { echo "aapt.sh: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
if [ -f $T/resources.ap_ ] && [ -z "$(find pom.xml tools src/main/AndroidManifest.xml src/main/res \
     $(ls -d src/main/assets 2>/dev/null) $T/aar $T/aar-test -newer $T/resources.ap_ -print -quit)" ]; then
  exit 0   # up to date
fi
rm -rf $T/aar-x $T/generated-sources/r $T/resources.ap_
mkdir -p $T/aar-x $T/generated-sources/r $T/generated-res/values
classes() { mkdir -p "$2"; for j in "$1"/classes.jar "$1"/libs/*.jar; do
  if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi; done; }
RES=(); PKGS=()
for f in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$f" .aar); unzip -qo "$f" -d "$d"; classes "$d" $T/classes
  [ -d "$d/res" ] || continue
  find "$d/res" -maxdepth 1 -type d -regex '.*-v3[0-9].*' -exec rm -rf {} +   # API 30+ framework refs
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#<dimen name="([^"]+)">([0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
  RES+=(-S "$d/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for f in $T/aar-test/*.aar; do n=$(basename "$f" .aar)
  [ -f "$T/aar/$n.aar" ] || { unzip -qo "$f" -d "$T/aar-x/test-$n"; classes "$T/aar-x/test-$n" $T/test-classes; }
done
{ echo '<resources>'   # aapt 1 needs every @id/x declared before use
  { grep -rhoE '@\+?id/[A-Za-z0-9_.]+' src/main/res $T/aar-x/*/res 2>/dev/null || true; } \
    | sed -E 's#@\+?id/##' | sort -u | sed -E 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > $T/generated-res/values/aar_ids.xml
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW \
  -S src/main/res -S $T/generated-res "${RES[@]}" "${ASSETS[@]}" \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
