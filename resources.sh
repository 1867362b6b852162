#!/usr/bin/env bash
# Run by Maven before compiling: puts the AARs' classes in target/classes and links every resource
# with Debian's aapt, which writes the libraries' R classes to target/r and the resource apk that
# Robolectric loads to target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-x target/r
mkdir -p target/aar-x target/r target/classes
res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
  dir=target/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 reads <item type="id" name="x"/> but not <id name="x"/>.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages "$packages" "${res[@]}" \
  -A "$capacitor/assets" -M src/main/AndroidManifest.xml -I target/android.jar -J target/r -F target/resources.ap_
# The committed R.java stays the app's R; res/values/public.xml gives aapt the same ids.
rm target/r/com/torreza/app/R.java
