#!/bin/sh
# Build step run by Maven (generate-sources): puts the classes of every AAR on the class path
# (target/classes), links the app's, Capacitor's and the AARs' resources with Debian's aapt2 into
# the resource apk and R classes, and writes the test_config.properties that Robolectric reads.
set -e
T=$(pwd)/target; O=$T/res; CAP=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $O/shim/res/values $T/classes $T/test-classes/com/android/tools
R=""; PK=com.getcapacitor.android
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d $T/classes
  for j in $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/classes; done
  PK=$PK:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  if [ -d $d/res ]; then aapt2 compile --dir $d/res -o $d.zip; R="$R -R $d.zip"; fi
done
# android:attr/lStar (API 31) is missing from Debian's API 29 framework-res.apk.
echo '<manifest package="android"/>' > $O/shim/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $O/shim/res/values/lstar.xml
aapt package -f -x -M $O/shim/AndroidManifest.xml -S $O/shim/res -F $O/shim.apk
aapt2 compile --dir $CAP/res -o $O/capacitor.zip
aapt2 compile --dir src/main/res -o $O/app.zip
mkdir -p $O/assets && cp -r $CAP/assets/. src/main/assets/. $O/assets/
aapt2 link -o $O/app.ap_ --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -I $O/shim.apk -A $O/assets \
  --java $T/generated-sources/r --extra-packages $PK $R -R $O/capacitor.zip $O/app.zip
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$O/app.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$O/assets
android_custom_package=com.fendator.capacitor
P
