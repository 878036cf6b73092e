#!/usr/bin/env bash
# Run by Maven in generate-sources, after maven-dependency-plugin copied every AAR to
# target/aar/<scope>/<artifactId>-<version>.aar. Needs Debian's aapt and android-framework-res.
set -euo pipefail
cd "$(dirname "$0")/../.."
trap 'rm -rf target/aar' EXIT              # copy-dependencies never deletes old versions; start fresh each build
T=target GEN=target/generated-sources/r FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
PKGS=org.fenberex.dialmyapp.webview        # extra packages of our own that need an R
rm -rf $GEN $T/assets && mkdir -p $GEN $T/assets $T/classes $T/test-classes/com/android/tools
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
RES=()
for a in $T/aar/*/*.aar; do rm -rf ${a%.aar} && mkdir ${a%.aar} && unzip -qo $a -d ${a%.aar}; done
for d in $T/aar/compile/*/ $T/aar/runtime/*/; do
  [ -d "$d" ] || continue; d=${d%/}
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/classes; done
  [ -d $d/assets ] && cp -r $d/assets/. $T/assets/
  [ -s $d/R.txt ] && PKGS+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  if [ -d $d/res ]; then
    # aapt v1 predates aapt2's <id name="x"/> shorthand.
    find $d/res -path '*/values*' -name '*.xml' -exec sed -i -E 's|<id name="([^"]*)" */>|<item type="id" name="\1"/>|g' {} +
    RES+=(-S $d/res)
  fi
done
for j in $T/aar/test/*/classes.jar $T/aar/test/*/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/test-classes; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -A $T/assets \
  -I $FW -J $GEN -F $T/resources.ap_ --extra-packages $PKGS
# Robolectric 4.18.1 reads only android_merged_manifest, android_resource_apk (and optional android_custom_package)
# from this file; assets are served from the apk (aapt -A above), android_merged_assets is ignored.
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" \
  > $T/test-classes/com/android/tools/test_config.properties
