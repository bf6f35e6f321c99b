#!/usr/bin/env bash
# Run by Maven (generate-sources) with the AARs it resolved listed in target/aars.txt:
# each AAR's classes go to target/classes and its res/ to aapt, which writes R for the app and
# every library package and the resource package that Robolectric loads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")"
rm -rf target/aar target/r && mkdir -p target/aar target/r target/classes
res=(-S src/main/res) pkgs=()
for aar in $(tr ':' ' ' < target/aars.txt); do
    d=target/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d target/classes; done
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J target/r -F target/resources.ap_
javac -nowarn -d target/classes $(find target/r -name R.java)
