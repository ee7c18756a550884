#!/bin/bash
# Called by exec-maven-plugin in generate-sources. Needs: unzip, javac, aapt2 (Debian 'aapt'), android-framework-res.
#  - unzips every AAR copied by maven-dependency-plugin (target/aar-files/{main,all})
#  - classes.jar (+ libs/*.jar) of main AARs -> target/classes, of test-only AARs -> target/test-classes
#  - aapt2 compile/link of app res + every AAR's res -> target/resources.ap_ and R.java for app + all AAR packages
#  - javac R.java -> target/classes
#  - writes target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
B=$1; T=$B/target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AARS=$T/aars; CLS=$T/classes; TCLS=$T/test-classes; GEN=$T/generated-sources/r; FLAT=$T/res-flat; RES=$T/aar-res
mkdir -p "$AARS" "$CLS" "$TCLS/com/android/tools" "$GEN" "$FLAT" "$RES" "$T/assets"
APP_PKG=$(grep -o 'package="[^"]*"' "$B/src/main/AndroidManifest.xml" | head -1 | cut -d'"' -f2)

declare -a RFLAGS=(); PKGS=""
for f in "$T"/aar-files/all/*.aar; do
  n=$(basename "$f" .aar); d=$AARS/$n
  if [ ! -f "$d/AndroidManifest.xml" ] || [ "$f" -nt "$d/AndroidManifest.xml" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; touch "$d/AndroidManifest.xml"
  fi
  if [ -f "$T/aar-files/main/$n.aar" ]; then out=$CLS; else out=$TCLS; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
  done
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ]; then
    if [ ! -f "$FLAT/$n.zip" ]; then
      rm -rf "$RES/$n"; cp -r "$d/res" "$RES/$n"
      # framework-res.apk is API 29: drop references to android:lStar (API 31) which aapt2 link cannot resolve
      grep -rl 'android:lStar' "$RES/$n" | xargs -r sed -i -e '/<attr name="android:lStar"[^>]*\/>/d' -e 's/android:lStar="[^"]*"//g'  || true
      aapt2 compile --dir "$RES/$n" -o "$FLAT/$n.zip"
    fi
    RFLAGS+=(-R "$FLAT/$n.zip")
  fi
  # R class for every library package (some libs reference R of packages without own res)
  [ -n "$pkg" ] && PKGS="$PKGS:$pkg"
done

rm -f "$CLS/module-info.class" "$TCLS/module-info.class"; rm -rf "$CLS/META-INF/versions" "$TCLS/META-INF/versions"
aapt2 compile --dir "$B/src/main/res" -o "$FLAT/app.zip"
rm -rf "$GEN"; mkdir -p "$GEN"
aapt2 link -I "$FW" --manifest "$B/src/main/AndroidManifest.xml" \
  --auto-add-overlay "${RFLAGS[@]}" -R "$FLAT/app.zip" \
  --extra-packages "${PKGS#:}" --java "$GEN" \
  -o "$T/resources.ap_"
javac -nowarn -encoding UTF-8 -d "$CLS" $(find "$GEN" -name R.java)

cat > "$TCLS/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=$APP_PKG
PROPS
echo "prep-aars: $(ls "$T"/aar-files/all/*.aar | wc -l) AARs, R for $(echo "$PKGS" | tr ':' '\n' | grep -c .) extra packages, apk $(stat -c %s "$T/resources.ap_") bytes"
