#!/bin/sh
# Run by the pom in generate-sources: unpacks the AndroidX aars that copy-dependencies put in target/aar,
# adds their classes to target/classes, and lets Debian's aapt write R and target/resources.ap_.
set -e
cd "$(dirname "$0")"
res=""
pkgs=""
mkdir -p target/classes target/generated-sources/r
for aar in target/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    [ -f "$dir/res/values/values.xml" ] && sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$dir/res/values/values.xml"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
     -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
     --extra-packages "${pkgs#:}" -F target/resources.ap_
