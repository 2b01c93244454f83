#!/usr/bin/env bash
# Makes the Android parts that Maven can't: unpacks the AARs that dependency:build-classpath listed (their classes go
# to the class folders), links the app's and the AARs' resources with Debian's aapt into target/resources.ap_ with
# the R classes, and tells Robolectric where the manifest and that package are.
# Usage: tools/android-build.sh <basedir> <framework-res.apk>
set -euo pipefail
base=$1; framework=$2
target=$base/target; aars=$target/aars; gen=$target/generated-sources/r
mkdir -p "$aars" "$gen" "$target/classes" "$target/test-classes/com/android/tools" "$target/tmp"

# unpack <aar> <class folder>: extracts classes.jar and libs/*.jar, prints the AAR's folder
unpack() {
  local dir=$aars/$(basename "$1" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
    # aapt v1 does not take the <id name="x"/> shorthand
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
  done
  echo "$dir"
}

main=$(tr ':' '\n' < "$target/aar-main.txt" | grep '\.aar$' || true)
res_args=(); packages=()
for aar in $main; do
  dir=$(unpack "$aar" "$target/classes")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for aar in $(tr ':' '\n' < "$target/aar-test.txt" | grep '\.aar$' || true); do
  grep -qxF "$aar" <<< "$main" || unpack "$aar" "$target/test-classes" > /dev/null
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" -J "$gen" \
  --extra-packages "$extra" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.superhearing.soundamplifier
PROPS
