#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): links the AARs' resources and src/main/res with
# Debian's aapt2 into target/resources.ap_ (which Robolectric loads) and writes the R classes.
# Usage: tools/aapt.sh <app package> <framework-res.apk> <build directory>
set -euo pipefail
package=$1
framework=$2
aapt2=/usr/lib/android-sdk/build-tools/debian/aapt2
t=$3

rm -rf $t/aar-res $t/aapt2-flat $t/generated-sources/r
mkdir -p $t/aapt2-flat
$aapt2 dump resources "$framework" > $t/framework-res.txt
java tools/AarRes.java $t/aar $t/framework-res.txt $t/aar-res

overlays=()
for dir in $t/aar-res/*/; do
    name=$(basename "$dir")
    $aapt2 compile --dir "$dir" -o "$t/aapt2-flat/$name.zip"
    overlays+=(-R "$t/aapt2-flat/$name.zip")
done
$aapt2 compile --dir src/main/res -o $t/aapt2-flat/zz-app.zip
overlays+=(-R $t/aapt2-flat/zz-app.zip)

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
$aapt2 link -o $t/resources.ap_ -I "$framework" --manifest src/main/AndroidManifest.xml \
    --auto-add-overlay --no-version-vectors --min-sdk-version 24 --target-sdk-version 34 \
    --output-text-symbols $t/R.txt "${assets[@]}" "${overlays[@]}"
java tools/RGen.java $t/R.txt $t/generated-sources/r "$package" $t/aar
