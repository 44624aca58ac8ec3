#!/usr/bin/env bash
# Runs Debian's aapt once over the app's res/ (and assets/) and every library's res/, giving example.z4.R and the
# libraries' R classes in one id space ($2/generated-sources/r) and the resource apk that Robolectric reads
# ($2/resources.ap_). Library res goes through a staged copy with two text fixes that this aapt needs.
set -euo pipefail
main=$1 target=$2 libs=$3
framework=/usr/share/android-framework-res/framework-res.apk
stage="$target/res-staged" gen="$target/generated-sources/r"
rm -rf "$stage" "$gen" && mkdir -p "$stage" "$gen"
args=() packages=()
for dir in "$libs"/*/; do
    name=$(basename "$dir")
    packages+=("$(cat "$dir/package")")
    [ -d "$dir/res" ] || continue
    cp -r "$dir/res" "$stage/$name"
    # Old aapt reads no <id name=".."/> shorthand, and API 29's framework has no android:lStar.
    find "$stage/$name" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
    args+=(-S "$stage/$name")
done
assets=()
[ -d "$main/assets" ] && assets=(-A "$main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$main/AndroidManifest.xml" -S "$main/res" "${args[@]}" "${assets[@]}" \
    --extra-packages "$extra" -I "$framework" -J "$gen" -F "$target/resources.ap_"
