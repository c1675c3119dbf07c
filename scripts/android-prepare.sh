#!/bin/bash
# Run by Maven (generate-sources) in the project root: puts the AARs' classes on the class
# paths, makes R and target/resources.ap_ with aapt, and points Robolectric at them.
set -euo pipefail
T=$PWD/target U=$PWD/target/aars R=$PWD/target/generated-sources/r
rm -rf "$U" "$R"
mkdir -p "$U" "$R" "$T/classes" "$T/test-classes/com/android/tools"
main=:$(<"$T/aars.txt"):
S=(-S src/main/res) P=com.driver.bloomcare
for a in $(tr : ' ' < "$T/test-aars.txt"); do
  d=$U/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  out=$T/test-classes
  [[ $main == *:$a:* ]] && out=$T/classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$out"
  done
  [[ $out == "$T/classes" && -n $(ls -A "$d/res" 2>/dev/null) ]] || continue
  # aapt v1 fix-ups (older syntax, same meaning)
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g
    s/(<attr name="android:[^"]*") format="[^"]*"/\1/g; s/<attr format="[^"]*" (name="android:)/<attr \1/g' {} +
  find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's/="@id\//="@+id\//g' {} +
  S+=(-S "$d/res")
  P+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$P" \
  -J "$R" -F "$T/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
