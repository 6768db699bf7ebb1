#!/usr/bin/env bash
# Run by Maven in generate-sources (exec-maven-plugin), after copy-dependencies has put the AARs in target/aars:
# unpacks each AAR's classes into target/classes (test-only ones into target/test-classes), then links the app's
# resources with the AARs' into target/yanmaa.ap_ (read by Robolectric) and writes the libraries' R classes.
set -euo pipefail
T=target
X=$T/aar-x
rm -rf "$X" "$T/generated-sources/aapt"
mkdir -p "$X" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt"
args=() pkgs=()
for aar in "$T"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  out=$T/test-classes; [ -f "$T/aars/main/$name.aar" ] && out=$T/classes
  d=$X/$name; mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  if [ -d "$d/res" ]; then
    # aapt 1 does not read AAPT2's short <id name="x"/>
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
    args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
# Attributes newer than the API 29 framework-res that aapt links against, under their platform ids
mkdir -p "$X/newer-attrs/res/values"
cat > "$X/newer-attrs/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$X/newer-attrs/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <attr name="dataExtractionRules" format="reference"/>
  <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
</resources>
XML
aapt package -f -x -M "$X/newer-attrs/AndroidManifest.xml" -S "$X/newer-attrs/res" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$X/newer-attrs.apk"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$X/newer-attrs.apk" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/generated-sources/aapt" -F "$T/yanmaa.ap_" 2>&1 \
  | { grep -v 'beyond type entryCount\|entry count inconsistent' || true; }
# src/main/java/jp/elradex/yanmaa/R.java is the app's R; aapt's copy of it is not compiled
rm -f "$T/generated-sources/aapt/jp/elradex/yanmaa/R.java"
