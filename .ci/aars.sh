#!/bin/sh
# AAR classes into target/classes; their R classes and target/res.apk (read by Robolectric) from aapt.
set -e
t=target/aar; rm -rf $t; mkdir -p $t/res target/classes
pkgs=""; i=0
for a in "$@"; do
  i=$((i+1)); d=$t/$i; mkdir -p $d; unzip -qo "$a" -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d target/classes
  for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d target/classes; done
  if [ -d $d/res ]; then
    find $d/res -name '*.xml' -path '*values*' -exec sed -i -e 's#<id name=\("[^"]*"\)[^>]*/>#<item type="id" name=\1/>#g' -e '/android:lStar/d' {} +
    res="$res -S $d/res"
  fi
  [ -s $d/R.txt ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
mkdir -p $t/gen
aapt p -fm --auto-add-overlay -M src/test/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  $res -J $t/gen -F target/res.apk --extra-packages "${pkgs#:}"
javac -nowarn -d target/classes $(find $t/gen -name '*.java')
