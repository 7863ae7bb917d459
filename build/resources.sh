#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that Maven copied into target/aars, puts their classes into
# target/classes (on both class paths; Robolectric's own into target/test-classes), makes R and the resource APK
# with Debian's aapt, and tells Robolectric where the manifest and that APK are.
set -e
t=${1:-target}
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(); packages=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    out=$t/classes; case "$d" in */androidx.test*) out=$t/test-classes;; esac  # Robolectric's own AARs
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out -x 'META-INF/*'; done
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J $t/generated-sources/r -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.bellator.nr3akom\n' \
  "$PWD/src/main/AndroidManifest.xml" "$(cd $t && pwd)/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
