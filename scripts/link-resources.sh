#!/usr/bin/env bash
# Puts the unpacked AARs' classes on the class path (target/classes) and links the app's resources
# with theirs by Debian's aapt: R classes for the app and each library package, and the resource
# package that Robolectric loads (its paths go to test_config.properties on the test class path).
set -euo pipefail
out=${1:-target}
aars=$out/aar
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/android"
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qn "$dir/classes.jar" -d "$out/classes"; fi
done
res=(-S src/main/res)
pkgs=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] || continue
  [ -n "$(ls -A "$dir/res")" ] || continue
  res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
# The app's assets and the libraries' (a letter-icon font, for one) go into one folder.
rm -rf "$out/android/assets" && mkdir -p "$out/android/assets"
for dir in "$aars"/*/assets src/main/assets; do
  if [ -d "$dir" ]; then cp -r "$dir"/. "$out/android/assets"; fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -0 bin \
  -M src/main/AndroidManifest.xml "${res[@]}" -A "$out/android/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$out/android/resources.ap_"
# Robolectric's binary resource mode reads these paths from the test class path.
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=src/main/AndroidManifest.xml
android_merged_assets=$out/android/assets
android_resource_apk=$out/android/resources.ap_
android_custom_package=pritenia.zoleo
PROPS
