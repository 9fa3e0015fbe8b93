#!/usr/bin/env bash
# Makes R and the resource package with Debian's aapt (run by the pom in generate-sources):
# the app's resources plus those of the AAR libraries, whose own R classes are generated too,
# as an Android build does. androidx.core is left out: its R is src/main/java/androidx/core/R.java.
set -e
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
rm -rf target/aar-res target/generated-sources/r
mkdir -p target/aar-res target/generated-sources/r target/res-apk target/test-config/com/android/tools
S=""; P=""
for a in target/aars/*.aar; do
  n=$(basename "$a" .aar)
  p=$(unzip -p "$a" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)
  [ "$p" = androidx.core ] && continue
  unzip -l "$a" | grep -q ' res/.*\.xml' || continue
  unzip -q "$a" 'res/*' -d "target/aar-res/$n"
  # aapt reads an id declared as <item type="id">, not in the short form
  find "target/aar-res/$n" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  S="$S -S target/aar-res/$n/res"; P="$P:$p"
done
aapt package -f -m --auto-add-overlay ${P:+--extra-packages ${P#:}} -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I "$FRAMEWORK" -J target/generated-sources/r -F target/res-apk/resources.ap_
rm -f target/generated-sources/r/io/soltenix/app/Manifest.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=io.soltenix.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/target/res-apk/resources.ap_" > target/test-config/com/android/tools/test_config.properties
