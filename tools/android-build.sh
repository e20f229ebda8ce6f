#!/usr/bin/env bash
# Build step run by Maven (generate-sources): what the Android Gradle plugin would do for this
# project. Expands each AAR's classes into target/classes (test-only AARs into
# target/test-classes), links all resources with aapt into target/resources.ap_ and generates
# their R classes, and tells Robolectric where the manifest, assets and resources are.
#   $1  AARs of the runtime class path (':'-separated)   $2  AARs of the test class path
set -euo pipefail
cd "$(dirname "$0")/.."
runtime=":$1:"
capacitor=node_modules/@capacitor/android/capacitor/src/main
out=target/android
gen=target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out/aars" "$out/assets" "$gen" target/classes target/test-classes/com/android/tools

res_args=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
IFS=: read -ra aars <<< "$2"
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  dir="$out/aars/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  classes=target/test-classes
  [[ "$runtime" == *":$aar:"* ]] && classes=target/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 does not know aapt2's short form of an id.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  # Only libraries whose code reads resources need an R class.
  if [ -s "$dir/R.txt" ]; then
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done

cp -r "$capacitor/assets/." src/main/assets/. "$out/assets/"

# Debian's framework-res (API 29) lacks attributes that androidx.core uses (android:lStar) and aapt
# v1 cannot open the android-all jars (zip64), so the framework's resource table of android-all 13
# goes into a small apk of its own.
framework=$out/framework.apk
unzip -q -o target/framework.jar resources.arsc AndroidManifest.xml -d "$out"
(cd "$out" && zip -q -0 framework.apk resources.arsc AndroidManifest.xml)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I "$framework" -J "$gen" -F "$out/resources.ap_" \
  -A "$out/assets" "${res_args[@]}" --extra-packages "$packages"

# The committed R classes of the app and of androidx.viewpager stand instead of generated ones.
rm -f "$gen/id/fenvilor/familyplus/R.java" "$gen/androidx/viewpager/R.java"

cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$out/assets
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=id.fenvilor.familyplus
EOF
