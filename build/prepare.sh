#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after the AARs were copied to TARGET/aar/{main,test}:
# unpacks their classes onto the class path, generates R with aapt (v1) for the app and every library
# package, and writes the test config that Robolectric reads.
set -euo pipefail
export LC_ALL=C  # a fixed order of the AARs, so of aapt's overlays
BASE=$1 T=$2
FW=/usr/share/android-framework-res/framework-res.apk
X=$T/aar-x GEN=$T/aapt-gen APP=$T/generated-sources/r-app LIB=$T/generated-sources/r-lib
rm -rf "$X" "$GEN" "$APP" "$LIB"
mkdir -p "$X/main" "$X/test" "$GEN/r" "$APP/com/example" "$LIB" "$T/classes" "$T/test-classes/com/android/tools"
pkgs=() res=() acts=
for kind in main test; do
  out=$T/classes; [ "$kind" = test ] && out=$T/test-classes
  for aar in "$T/aar/$kind"/*.aar; do
    d=$X/$kind/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/*.EC' '*module-info.class' -d "$out"; fi
    done
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
      # Two things aapt v1 cannot read, fixed in this copy only: the API 31 attr android:lStar
      # (kept as a local attr so the R field androidx.core reads exists) and <id name="x"/>.
      find "$d/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
        's/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g; s/<id name="([^"]+)"\s*\/>/<item name="$1" type="id"\/>/g' {} +
      res+=(-S "$d/res")
    fi
    # Activities that test AARs declare (ComponentActivity for createComposeRule, androidx.test's).
    if [ "$kind" = test ]; then
      acts+=$(perl -0ne 'while (/(<activity\b[^>]*?(?:\/>|>.*?<\/activity>))/gs) { $a = $1; $a =~ s/\s+tools:\w+="[^"]*"//g; print "$a\n" }' "$d/AndroidManifest.xml")
    fi
  done
done
# The manifest compiled into the resource apk: the app's, plus the test activities.
ACTS=$acts perl -0pe 's#</application>#$ENV{ACTS}</application>#' "$BASE/src/main/AndroidManifest.xml" > "$GEN/AndroidManifest.xml"
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx 'com.example' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$GEN/AndroidManifest.xml" -I "$FW" -S "$BASE/src/main/res" "${res[@]}" \
  --extra-packages "$extra" -J "$GEN/r" -F "$T/app.apk"
mv "$GEN/r/com/example/R.java" "$APP/com/example/"
rmdir "$LIB" && mv "$GEN/r" "$LIB"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example\n' \
  "$GEN/AndroidManifest.xml" "$T/app.apk" > "$T/test-classes/com/android/tools/test_config.properties"
