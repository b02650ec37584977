# Makes R for the app and its Android libraries with Debian's aapt, and tells Robolectric where the resources are.
set -e
T=$1; cd "$(dirname "$0")/src/main"
mkdir -p $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
S=""; P=""
for a in $T/aars/*.aar $T/aars/*.apklib; do n=$(basename $a); n=${n%.*}; d=$T/aars/$n
  rm -rf $d; mkdir -p $d; (cd $d && unzip -qo $a)
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo $d/classes.jar -x 'META-INF/*')
  if [ -d $d/res ]; then S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"; fi
done
aapt package -f -m --auto-add-overlay --extra-packages ${P#:} -M AndroidManifest.xml -S res $S -A assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
printf "android_resource_apk=$T/resources.ap_\nandroid_merged_manifest=$PWD/AndroidManifest.xml\nandroid_custom_package=com.mibeno.theweeklyapp.android\n" \
  > $T/test-classes/com/android/tools/test_config.properties
