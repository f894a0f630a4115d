#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpacks the AARs' classes into target/classes, packages their
# resources and the app's into target/app.apk with aapt, and compiles the AARs' R classes.
set -e
cd target; mkdir -p gen; S=; P=
for a in dependency/*.aar; do
    d=${a%.aar}; unzip -qo $a -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes
    [ -d $d/res ] || continue
    rm -rf $d/res/*-v3[0-9]*
    find $d/res -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/' {} +
    S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
    -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -J gen -F app.apk
rm -r gen/com/lordavan
javac -d classes $(find gen -name R.java)
