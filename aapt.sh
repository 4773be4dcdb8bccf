#!/usr/bin/env bash
# Build step (run by pom.xml): unpack the AAR dependencies in $1, put their classes into
# target/classes, and let Debian's aapt make R (the app's and each AAR package's) into $2 and the
# resource package $3 that Robolectric loads.
set -e
aars=$1 gen=$2 apk=$3
mkdir -p target/classes "$gen"
res="" pkgs=""
for a in "$aars"/*.aar; do
    d=${a%.aar}
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
    unzip -qo "$d/classes.jar" -d target/classes || [ $? -eq 11 ]   # 11: an empty classes.jar
    [ -d "$d/res" ] && res="$res -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    pkgs="$pkgs${pkgs:+:}$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$apk" --extra-packages "$pkgs"
