#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of the AARs that Maven copied to target/aar on
# the class paths, then compiles src/main/res with the AARs' resources through Debian's aapt,
# writing R classes to target/generated-sources/r and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
for aar in "$t"/aar/*.aar; do
  d="${aar%.aar}"
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  case "$(basename "$d")" in monitor|espresso-idling-resource) out="$t/test-aar-classes" ;; *) out="$t/classes" ;; esac
  if [ -f "$d/classes.jar" ]; then mkdir -p "$out" && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$out"; fi
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$t/aar/appcompat-v7/res" -S "$t/aar/mixpanel-android/res" -S "$t/aar/library/res" \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
  --extra-packages android.support.v7.appcompat:com.mixpanel.android:com.viewpagerindicator \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
