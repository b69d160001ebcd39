#!/usr/bin/env bash
# Stands in for the Android Gradle plugin: puts the AARs' classes on the class path, runs Debian's
# aapt (v1) over the app's and the AARs' resources to make R and the resources apk, and writes the
# class-path file that tells Robolectric where they are. Maven runs it in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=${ANDROID_FRAMEWORK:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$target/classes" "$target/aar" "$target/aar-res" "$target/generated-sources/r"

res_args=() packages=()
for file in "$target"/aars/*.aar; do
  name=$(basename "$file" .aar) aar="$target/aar/$(basename "$file" .aar)"
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  # Each AAR's classes (and bundled jars) join the app's classes once.
  if [ ! -e "$aar/.unpacked" ]; then
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    rm -f "$target/classes/module-info.class" "$target"/classes/META-INF/*.{SF,RSA,DSA}
    touch "$aar/.unpacked"
  fi
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] || continue
  # aapt v1 reads none of three newer forms: rewrite them in a copy of the AAR's resources.
  out="$target/aar-res/$name"
  if [ ! -d "$out" ]; then
    cp -r "$aar/res" "$out"
    find "$out" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"\s+(name="android:[^"]*")#<attr \1#g' {} +
    find "$out" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  fi
  res_args+=(-S "$out")
  if [ -s "$aar/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done

# The app's assets and the Leaflet package's files (put in target/leaflet by Maven) make one folder.
rm -rf "$target/assets" && mkdir -p "$target/assets"
[ -d src/main/assets ] && cp -r src/main/assets/. "$target/assets/"
if [ -d "$target/leaflet" ]; then
  dist=$(find "$target/leaflet" -type d -name dist | head -n 1)
  mkdir -p "$target/assets/www/leaflet" && cp -r "$dist"/. "$target/assets/www/leaflet/"
fi

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A "$target/assets" -I "$framework" \
  -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/resources.ap_"

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=br.com.allaria.movit
PROPS
