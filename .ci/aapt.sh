#!/bin/bash
# Unpacks the AARs (classes into target/classes) and makes R and resources.ap_ with aapt2.
set -e
T=$PWD/target A=$PWD/target/android G=$PWD/target/generated-sources/r
[ -f $A/resources.ap_ ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml pom.xml -newer $A/resources.ap_)" ] && exit 0
rm -rf $A $G; mkdir -p $A/flat $G $T/classes
R=() P=
for f in $T/aar/*.aar; do
  n=$(basename $f .aar) d=$A/aar/$n
  mkdir -p $d; unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/classes; done
  [ -s $d/R.txt ] || continue
  P=$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
  [ -d $d/res ] || continue
  sed -i '/"android:lStar"/d' $d/res/values/values.xml 2>/dev/null || true
  aapt2 compile --dir $d/res -o $A/flat/$n.zip; R+=(-R $A/flat/$n.zip)
done
aapt2 compile --dir src/main/res -o $A/flat/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml --auto-add-overlay "${R[@]}" -R $A/flat/app.zip --java $G --extra-packages ${P#:} -o $A/resources.ap_
