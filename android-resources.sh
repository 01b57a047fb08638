#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied to target/aars/<scope>/.
# Unpacks each AAR and puts its classes where javac (target/classes) or the tests
# (target/test-classes) see them, then links the app's, Capacitor's and the AARs' resources
# with Debian's aapt into target/resources.ap_, writing the R classes of Capacitor and of each
# library (the app's R is the committed one). Robolectric finds the package through
# com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
capacitor=node_modules/@capacitor/android/capacitor/src/main
resources=(-S src/main/res -S "$capacitor/res")
packages=org.apache.cordova

for scope in compile runtime test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$target/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aar/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        [ "$scope" = test ] && continue
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        if [ -d "$dir/res" ]; then
            # aapt v1 rejects <id name="x"/>; it takes the same id as an item.
            find "$dir/res" -path '*/values*/*.xml' -exec \
                sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item name="\1" type="id"/>|g' {} +
            resources+=(-S "$dir/res")
        fi
    done
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml "${resources[@]}" \
    -A src/main/assets -A "$capacitor/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --custom-package com.getcapacitor.android --extra-packages "$packages"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.renrovia.clashroyallike
EOF
