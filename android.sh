# Unpacks the AARs in target/dependency into target/classes; aapt makes R for the app and the
# libraries, and packs the resources for Robolectric.
set -e
S=() P=
for f in target/dependency/*; do
  d=target/aar/${f##*/}; mkdir -p "$d"
  unzip -qo "$f" classes.jar 'libs/*' 'res/*' R.txt AndroidManifest.xml -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d target/classes; done
  [ -d "$d/res" ] && S+=(-S "$d/res") && sed -i '/android:lStar/d;s|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|' "$d"/res/values*/*.xml 2>/dev/null || :
  [ -s "$d/R.txt" ] && P+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
mkdir -p target/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/r --extra-packages "${P#:}" -F target/resources.ap_
javac -nowarn -d target/classes $(find target/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.ap_" \
  > target/test-classes/com/android/tools/test_config.properties
