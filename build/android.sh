#!/usr/bin/env bash
# Android build steps that Maven has no plugin for. Called by the pom at generate-sources with the
# build folder as argument:
#  1. unpacks each AAR that Maven copied to aars/: classes.jar and libs/*.jar onto one class folder
#     (aar-classes, on the compile and test class paths), res/ beside the app's;
#  2. builds the app's and the libraries' resources with Debian's aapt into one resource APK, with an R
#     class for every library package (the app's own R is src/main/java/.../R.java, whose ids
#     res/values/public.xml pins);
#  3. writes the test_config.properties that points Robolectric at the APK and the manifest.
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
classes=$target/aar-classes
aar_res=$target/aar-res
gen=$target/generated-sources/r
config=$target/android-config/com/android/tools
app_package=com.velnevo.video_analysis_tool

# The pom empties aars/ at each build; unpack again when the set of AARs changes.
aar_list=$(ls "$target/aars")
if [ "$aar_list" != "$(cat "$classes/.done" 2>/dev/null)" ]; then
  rm -rf "$classes" "$aar_res"
  mkdir -p "$classes" "$aar_res"
  for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    work=$aar_res/$name
    mkdir -p "$work"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt -d "$work" 2>/dev/null || true
    for jar in "$work"/classes.jar "$work"/libs/*.jar; do
      # exit 11: the jar holds nothing but a manifest
      [ ! -f "$jar" ] || unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$classes" 2>/dev/null || [ $? -eq 11 ]
    done
    rm -rf "$work/classes.jar" "$work/libs"
    # aapt2's short form <id name="x"/> is <item type="id" name="x"/> for aapt
    find "$work" -path '*/res/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    # android:lStar (API 31) is not in the API 29 framework-res that aapt links against
    find "$work/res" -name '*.xml' -exec sed -i -e 's#<attr name="android:lStar"\s*/>##g' \
      -e 's#android:lStar="[^"]*"##g' -e 's#<item name="android:lStar">[^<]*</item>##g' {} + 2>/dev/null || true
  done
  echo "$aar_list" > "$classes/.done"
fi

res_args=(-S src/main/res)
packages=()
for work in "$aar_res"/*/; do
  [ -d "$work/res" ] && res_args+=(-S "$work/res")
  if [ -s "$work/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx "$app_package" | paste -sd: -)

rm -rf "$gen"
mkdir -p "$gen" "$config"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$framework" \
  --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
rm -f "$gen/${app_package//.//}/R.java"

cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$app_package
PROPS
