#!/usr/bin/env bash
# Build step (run by maven-antrun-plugin in generate-sources): unpacks the AAR libraries that
# maven-dependency-plugin copied to target/aar (their classes into target/classes, their res/ for
# aapt), then runs aapt: R sources for the app and every R package the code or a library reads,
# and target/resources.ap_, the resource apk that Robolectric loads.
set -euo pipefail
t=${1:-target}
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/aar/unpacked" "$t/classes" "$t/generated-sources/r" "$t/empty-sourcepath" \
  "$t/test-classes/com/android/tools"
res=(-S res)
packages=com.quatefen.sdk_ui:com.quatefen.open:com.salesforce.androidsdk
for aar in "$t"/aar/*.aar; do
  [ -e "$aar" ] || continue
  dir="$t/aar/unpacked/$(basename "$aar" .aar)"
  [ -d "$dir" ] || { mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"; }
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -n "$jar" -x "META-INF/*" -d "$t/classes" 2>/dev/null || [ $? -eq 11 ]; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$t/generated-sources/r" \
  -M AndroidManifest.xml "${res[@]}" -A assets -I "$framework" -F "$t/resources.ap_" \
  --extra-packages "$packages"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$t/resources.ap_")
android_merged_manifest=$(realpath AndroidManifest.xml)
android_custom_package=com.pasonatquila.pasonamypage
PROPS
