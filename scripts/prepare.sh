#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the aars, compiles the app's and the aars'
# resources with Debian's aapt into R sources and a resource apk, writes Robolectric's config, and
# builds the speech-engine stand-in from stubs/native with gcc.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
AARS=$T/aars
GEN=$T/generated-sources/r
CLASSES=$T/classes
TESTLIBS=$T/test-aar-classes
CFG=$T/robolectric-config/com/android/tools
NATIVE=$T/native
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$GEN" "$CLASSES" "$TESTLIBS" "$CFG" "$NATIVE"

res_args=()
packages=()
for aar in "$AARS"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$AARS/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        # aapt2-only forms that Android 10's aapt cannot read
        if [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
            find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        fi
    fi
    case "$name" in
        monitor-*|espresso-idling-resource-*) target_dir=$TESTLIBS ;;
        *) target_dir=$CLASSES ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target_dir" -x 'META-INF/*' 2>/dev/null || true
    done
    if [ -d "$dir/res" ] && [ "$target_dir" = "$CLASSES" ]; then
        res_args+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
            [ "$pkg" != "androidx.cardview" ] && packages+=("$pkg")
        fi
    fi
done
packages+=(com.briterex.myet8 com.briterex.myjt)
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I "$FRAMEWORK" --extra-packages "$extra" -J "$GEN" -F "$T/resources.ap_"

cat > "$CFG/test_config.properties" <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.briterex.myet2
CONF

JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -Wall -I"$JH/include" -I"$JH/include/linux" -o "$NATIVE/libASAS3Bridge.so" \
    stubs/native/asas3_standin.c -lm -lpthread
for lib in iconv lame ASAS; do
    echo 'void standin_empty_library(void) {}' | gcc -shared -fPIC -x c -o "$NATIVE/lib$lib.so" -
done
