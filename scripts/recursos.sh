#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class path and compiles
# src/main/res together with every AAR's res with Debian's aapt (../shared/BUILD.md).
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/generated-sources/aapt"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt" "$T/assets"

desempacar() {  # $1: the AAR, $2: where its classes go
  local d="$T/aar/x/$(basename "$1" .aar)"
  unzip -qo "$1" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  return 0
}

res=() paquetes=()
for a in "$T"/aar/main/*.aar; do
  desempacar "$a" "$T/classes"
  d="$T/aar/x/$(basename "$a" .aar)"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # Two aapt2-era constructs that aapt v1 does not read.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
    res+=(-S "$d/res")
    paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
for a in "$T"/aar/test/*.aar; do desempacar "$a" "$T/test-classes"; done

# Debian's framework-res is API 29, which has no "microphone" foreground service type (API 30):
# aapt gets a copy without it. Robolectric reads the manifest itself.
sed 's/ android:foregroundServiceType="microphone"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
extras=$(IFS=:; echo "${paquetes[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/AndroidManifest.xml" -I "$FRAMEWORK" -S src/main/res "${res[@]}" \
  --extra-packages "$extras" -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
# The app's own R is the hand-written src/main/java/com/lorvatix/app/R.java.
rm -f "$T/generated-sources/aapt/com/lorvatix/app/R.java"

B=$(pwd)/$T
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$B/assets
android_resource_apk=$B/resources.ap_
android_custom_package=com.lorvatix.app
EOF
