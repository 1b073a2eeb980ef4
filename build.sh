#!/bin/sh
# Run by the pom before compiling: unpacks the libraries that the pom fetched into target/libs, turns
# their resources into aapt1's forms, links them with the app's own into target/app.ap_ and compiles
# the R classes of the app and of every library into target/classes.
set -e
cd target
rm -rf aar gen && mkdir -p aar gen classes test-classes
unzip -qo testlibs/monitor-*.aar classes.jar -d aar && unzip -qo aar/classes.jar -d test-classes
for f in libs/*; do
  case $f in *.jar) unzip -qo "$f" -d classes; continue ;; esac
  d=aar/$(basename "$f" .aar) && unzip -qo "$f" -d "$d"
  unzip -qo "$d/classes.jar" -d classes
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  [ -d "$d/res" ] && res="$res -S $d/res"
done
find aar -path '*/res/values*' -name '*.xml' | xargs sed -i -E \
  -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g'
find aar -path '*/res/layout*' -name '*.xml' | xargs sed -i 's/"@id\//"@+id\//g'
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res \
  --extra-packages "${pkgs#:}" -J gen -F app.ap_
javac -nowarn -d classes $(find gen -name R.java)
