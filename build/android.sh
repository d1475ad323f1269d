#!/usr/bin/env bash
# Android build steps Maven has no plugin for here: the AARs' classes onto the class path, Debian's
# aapt for R and the resources .ap_ that Robolectric reads, and gcc for libdeviceid.
set -euo pipefail
target="$1"
base=$(cd "$(dirname "$0")/.." && pwd)
aars="$target/aars"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/native"

res=()
packages=()
for aar in "$aars"/*.aar "$aars"/test/*.aar; do
    dir="${aar%.aar}"
    [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
    case "$aar" in
        "$aars"/test/*) unzip -q -o "$dir/classes.jar" -d "$target/test-classes" ;;
        *)
            unzip -q -o "$dir/classes.jar" -d "$target/classes"
            if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
                res+=(-S "$dir/res")
                packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
            fi ;;
    esac
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

java_home="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libdeviceid.so" "$base/src/main/c/deviceid.c"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.tortevel.leitordigitalpdf
PROPS
