#!/bin/bash
# Build step (run by Maven in generate-sources): unpacks each AAR that copy-dependencies left in
# target/aars, puts its classes on the class path (target/classes), then runs aapt once over the
# app's and the AARs' resources to make R (app, passport library, each AAR package) and
# target/resources.ap_, and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")/.."
T=${1:-$PWD/target}
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res_args=() pkgs=com.pelvivio.passport
for aar in "$T"/aars/*.aar; do
    dir=${aar%.aar}
    [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true; done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done
[ -d src/main/assets ] && assets=(-A src/main/assets)
[ -d src/main/res ] && res_args=(-S src/main/res "${res_args[@]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
    -F "$T/resources.ap_" --extra-packages "$pkgs"
# The stand-in server's host names (stubs/server/hosts); a build directory other than target/ gets a
# loopback address of its own, so that builds side by side each reach their own server.
addr=127.0.0.1
[ "$T" = "$PWD/target" ] || addr=127.0.0.$(( $(cksum <<< "$T" | cut -d' ' -f1) % 200 + 20 ))
sed "s/^127\.0\.0\.1/$addr/" stubs/server/hosts > "$T/hosts"
# The project keeps its own Manifest class (the permission names carry the application id).
rm -f "$T"/generated-sources/r/com/pelvivio/endurance/spectatorapp/Manifest.java
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.pelvivio.endurance.spectatorapp
PROPS
