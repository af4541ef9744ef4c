#!/usr/bin/env bash
# Build step (run by Maven): unpacks the AAR libraries that Maven copied to target/aar, puts
# their classes on the classpath (target/classes; the test-scope ones, from target/aar/test, in
# target/test-classes), and compiles the app's resources with theirs through Debian's aapt into
# R.java (for the app and every library package) and the resource APK that Robolectric reads.
set -euo pipefail
base=$1 target=$2 apk=$3
res=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/MANIFEST.MF'; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt 10 knows ids only as <item type="id" .../>
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for aar in "$target"/aar/test/*.aar; do
  unzip -q -o -p "$aar" classes.jar > "${aar%.aar}.jar"
  unzip -q -o "${aar%.aar}.jar" -d "$target/test-classes" -x 'META-INF/MANIFEST.MF'
done
mkdir -p "$target/generated-sources/aapt"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/aapt" -F "$apk" --extra-packages "$extra"
