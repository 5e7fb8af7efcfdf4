#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied into $1, puts each one's
# classes.jar into target/classes, and has Debian's aapt write R for the app, the SDK stand-in and
# every library package, and the resource APK that Robolectric reads.
set -e
aars=$1
mkdir -p target/classes target/generated-sources/r
res="-S src/main/res -S stubs/res"
pkgs=com.dsphotoeditor.sdk
for a in "$aars"/*.aar; do
  d=${a%.aar}
  rm -rf "$d"
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    # This aapt rejects <id name="..."/>; the same id as an item is accepted.
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's#<id name=\("[^"]*"\) */>#<item type="id" name=\1/>#g'
    res="$res -S $d/res"
  fi
  if [ -f "$d/R.txt" ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r --extra-packages "$pkgs" -F target/resources.ap_
