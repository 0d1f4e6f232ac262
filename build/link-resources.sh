#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin) in generate-sources, after the AARs are copied to TARGET/aars.
# Maven puts no AAR on a class path, so each AAR's classes.jar and libs/*.jar are unpacked into
# TARGET/classes. Debian's aapt links src/main/res and the manifest with every AAR's res/ into
# TARGET/resources.apk and writes the library packages' R classes to TARGET/generated-sources/r;
# the app's own R is src/main/java's R.java, so aapt's copy of it is dropped. Robolectric finds
# the APK and manifest through com/android/tools/test_config.properties.
set -euo pipefail
target=$1
aars=$target/aar-unpacked
gen=$target/generated-sources/r
rm -rf "$aars" "$gen"
mkdir -p "$aars" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt1 refuses <id name="x"/>, and API 29's framework-res has no android:lStar.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay \
    -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.apk"
rm -f "$gen/com/nortadex/tornadotv/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.nortadex.tornadotv
EOF
