#!/usr/bin/env bash
# Android resources for the Maven build: unpacks the androidx AARs (classes into target/classes), runs Debian's aapt
# over src/main/res, the libraries' res and src/main/assets (R.java into target/r, resources.ap_ for Robolectric),
# and writes Robolectric's test_config.properties.
set -eu
target=$1; aapt=$2; framework=$3
base=$(cd "$(dirname "$0")/../.." && pwd)
rm -rf "$target/aar" "$target/r"
mkdir -p "$target/aar" "$target/r" "$target/classes" "$target/test-config/com/android/tools"
res=(); pkgs=()
for a in "$target"/aars/*.aar; do
  d="$target/aar/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$target/classes" -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$target/classes" -x 'META-INF/*'; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
if ! "$aapt" package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -A "$base/src/main/assets" -I "$framework" -J "$target/r" -F "$target/resources.ap_" \
    --extra-packages "$extra" 2>"$target/aapt.log"; then
  cat "$target/aapt.log" >&2
  echo "aapt failed: $(head -c 4000 "$target/aapt.log")" >&2
  exit 1
fi
cat >"$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
PROPS
