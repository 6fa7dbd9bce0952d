#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources):  bash tools/android-res.sh TARGET_DIR APP_PACKAGE
# Reads TARGET_DIR/aars-main.txt and aars-test.txt (AAR files, ':'-separated, written by dependency:build-classpath).
#  1. unpacks each AAR under TARGET_DIR/aar/; the classes of main AARs go into TARGET_DIR/classes and those of test
#     AARs into TARGET_DIR/test-classes, where javac, surefire and exec find them with no more configuration;
#  2. runs Debian's aapt over src/main/res, stubs/android/res and every main AAR's res/ (the first -S wins: the app, then the AARs in
#     class path order), linked against Android 10's framework-res.apk: R.java for the app package and for each AAR
#     package that has resources into TARGET_DIR/generated-sources/r, and the resource APK TARGET_DIR/resources.ap_;
#  3. writes TARGET_DIR/test-classes/com/android/tools/test_config.properties, which Robolectric reads to find the
#     manifest and that APK (binary resources mode).
set -euo pipefail
T=$(cd "$1" && pwd); APP_PACKAGE=$2
cd "$(dirname "$0")/.."   # the project's base directory
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res=(); packages=(); n=0
unpack() {  # $1: list of AARs from dependency:build-classpath, $2: directory to put their classes in
  local aars aar d jar p
  IFS=: read -r -a aars < "$1" || true
  for aar in "${aars[@]}"; do
    n=$((n + 1)); d="$T/aar/$(printf %02d $n)-$(basename "$aar" .aar)"   # numbered: artifactIds repeat across groups
    unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
    if [ "$2" = "$T/classes" ]; then
      if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
      if [ -s "$d/R.txt" ]; then   # the library has resources, so its code uses its own R class
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
        [[ " ${packages[*]} " == *" $p "* ]] || packages+=("$p")
      fi
    fi
  done
}
unpack "$T/aars-main.txt" "$T/classes"
unpack "$T/aars-test.txt" "$T/test-classes"

opts=(); stubres=()
if [ -d stubs/android/res ]; then stubres=(-S stubs/android/res); fi   # resources of the library stand-ins
if [ -d src/main/assets ]; then opts+=(-A src/main/assets); fi
if [ ${#packages[@]} -gt 0 ]; then opts+=(--extra-packages "$(IFS=:; echo "${packages[*]}")"); fi
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${stubres[@]}" "${res[@]}" "${opts[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
echo "android-res: $n AARs; R classes for $APP_PACKAGE ${packages[*]}"
