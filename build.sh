#!/usr/bin/env bash
# Run by Maven before compiling: puts the AARs' classes on the class path and links the app's,
# Capacitor's and the AARs' resources with aapt (generated R classes go to target/r).
set -e
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
res="-S src/main/res -S $cap/res"; pkgs=com.getcapacitor.android
mkdir -p target/classes target/assets target/r
cp -r src/main/assets/. $cap/assets/. target/assets/
for aar in target/aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -q "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d target/classes; done
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither the <id> shorthand nor Android 11's android:lStar.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    res="$res -S $d/res"
  fi
  [ -s "$d/R.txt" ] && pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
done
# Android 10's framework, which aapt links against, has no microphone or camera service type.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > target/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M target/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $res -A target/assets \
  --extra-packages "$pkgs" -J target/r -F target/resources.ap_
# The app keeps its hand-written R.java; core's classes read ColorStateListItem_android_lStar.
rm target/r/com/selrinix/app/R.java
sed -i 's/^\(.*\) ColorStateListItem_lStar\( = .*\)$/&\n\1 ColorStateListItem_android_lStar\2/' \
  $(grep -rl ColorStateListItem_lStar target/r)
