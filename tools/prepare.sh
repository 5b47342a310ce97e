#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml):
#  1. unpacks each AAR library: its classes into target/aar-classes.jar (test-only AARs into
#     target/test-classes), its res/ into target/aar/<name>/res, rewritten for Debian's aapt v1;
#  2. copies src/main/java into target/app-src, less the files README.md keeps out of the build;
#  3. runs aapt once: R for the app and every library package, and the resources apk;
#  4. tells Robolectric where the resources apk and the manifest (with the application id) are.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=$root/target
mkdir -p "$t/aar-classes" "$t/test-classes/com/android/tools" "$t/aar" "$t/generated-sources/r"

unpack() { # $1 = aar file, $2 = classes dir
  local name dir
  name=$(basename "$1" .aar)
  dir=$t/aar/$name
  [ -f "$dir/.done" ] && return 0
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$2"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know some aapt2-era syntax.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  fi
  touch "$dir/.done"
}

for aar in "$t"/aars/main/*.aar; do [ -e "$aar" ] && unpack "$aar" "$t/aar-classes"; done
mkdir -p "$t/classes" && cp -r "$t/aar-classes/." "$t/classes/"
for aar in "$t"/aars/all/*.aar; do
  [ -e "$aar" ] || continue
  [ -e "$t/aars/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

# The kept-out list: lines "- `path`: reason" between the markers in README.md.
rm -rf "$t/app-src" && cp -r src/main/java "$t/app-src"
sed -n '/<!-- kept-out:start -->/,/<!-- kept-out:end -->/p' README.md \
  | sed -n -E 's/^- `([^`]+)`.*/\1/p' | while read -r f; do
    rm -f "$t/app-src/${f#src/main/java/}"
  done

res_args=(-S src/main/res)
packages=()
for dir in "$t"/aar/*/; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
# The app is published as APP_ID (its application id); R stays in the manifest's package.
APP_ID=com.example.app
mkdir -p "$t/merged"
sed -E "s/package=\"co\.valmera\.app\"/package=\"$APP_ID\"/" src/main/AndroidManifest.xml > "$t/merged/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  --rename-manifest-package "$APP_ID" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$t/merged/AndroidManifest.xml
android_custom_package=co.valmera.app
EOF
