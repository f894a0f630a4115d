#!/usr/bin/env bash
# Unpacks the AARs' classes, builds target/app.apk and compiles their R classes.
set -e
mvn -q dependency:copy-dependencies -DincludeTypes=aar
cd target; mkdir -p gen; S=; P=
for a in dependency/*.aar; do
    d=${a%.aar}; unzip -qo $a -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes
    [ -d $d/res ] || continue
    rm -rf $d/res/*-v3[0-9]*
    find $d/res -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/' {} +
    S="$S -S $d/res"; P="$P:$(grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -c10-)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
    -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -J gen -F app.apk
rm -r gen/com/lordavan
javac -d classes $(find gen -name R.java)
