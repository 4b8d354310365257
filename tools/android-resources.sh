#!/usr/bin/env bash
# Does for the Maven build what the Android Gradle plugin does for an app: unpacks the AARs that
# Maven copied to target/aar, puts their classes on the class path, packages the app's, Capacitor's
# and the AARs' resources with Debian's aapt, and writes the R classes and the files Robolectric
# reads (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."

T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
CAPACITOR=node_modules/@capacitor/android/capacitor/src/main

rm -rf "$T/aar-x" "$T/aar-test-classes" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/aar-x" "$T/classes" "$T/aar-test-classes" "$T/generated-sources/r" "$T/assets" \
    "$T/test-classes/com/android/tools"

res_dirs=()
packages=(com.getcapacitor.android)
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
    dir="$T/aar-x/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    if [[ $aar == */test/* ]]; then
        # Robolectric's own AARs: classes for the tests only
        unzip -q -o "$dir/classes.jar" -d "$T/aar-test-classes"
        continue
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$T/classes"; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 takes ids only as <item type="id"/> and knows no android:lStar.
        { grep -rl --include='*.xml' -e '<id name=' -e 'android:lStar' "$dir/res" || true; } | xargs -r sed -i \
            -e 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' \
            -e '/<attr name="android:lStar"\s*\/>/d' -e 's/android:lStar="[^"]*"//g'
        res_dirs+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -s "$dir/R.txt" ] && [ "$package" != androidx.viewpager ]; then
        packages+=("$package")
    fi
done

# aapt links against Android 10, which knows fewer foreground service types; Robolectric reads
# the manifest itself, so the packaged copy goes without them.
sed 's/android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
cp -r src/main/assets/. "$CAPACITOR/assets/." "$T/assets/"

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$T/AndroidManifest.xml" -S src/main/res -S "$CAPACITOR/res" "${res_dirs[@]}" \
    -A "$T/assets" -I "$FRAMEWORK" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

# The app and androidx.viewpager compile against their committed R classes.
rm "$T/generated-sources/r/de/norvitor/meet/R.java"

# Put android:lStar (0x01010647, API 31) back into ColorStateListItem, in its sorted place after
# android:alpha: androidx.core reads it, and the Android 10 framework that aapt links against lacks it.
find "$T/generated-sources/r" -name R.java -print0 | xargs -0 perl -0pi -e '
    s/(ColorStateListItem = \{\s*0x010101a5, 0x0101031f,)/$1 0x01010647,/;
    s/(ColorStateListItem_alpha) = 2;/$1 = 3;/;
    s/(ColorStateListItem_lStar) = 3;/$1 = 4;\n        public static int ColorStateListItem_android_lStar = 2;/;'
grep -q "0x01010647" "$T/generated-sources/r/androidx/core/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=de.norvitor.meet
EOF
