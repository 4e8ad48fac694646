#!/usr/bin/env bash
# Unpacks the support-library AARs that Maven copied to target/aars, puts their classes on the
# class path and links every resource folder with Debian's aapt: R classes for the app and each
# library package, the resource package and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=${1:-$base/target}
app_pkg=com.oajoo.wallpaper.canvas.deviceinfo
own_pkgs=com.solvelin.appsupport:com.solvelin.wallpaper:com.solvelin.wallpaper.canvas:com.zalvotec.appchooser:com.zalvotec.analytics
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$t/classes" "$t/test-aar-classes/com/android/tools" "$t/generated-sources/r" "$t/aar-unpacked"
res_args=(-S src/main/res)
[ -d src/test/res ] && res_args+=(-S src/test/res)
pkgs=$own_pkgs
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-unpacked/$name
  classes=$t/classes
  case "$name" in androidx.test.*) classes=$t/test-aar-classes ;; esac
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    touch "$dir/.done"
  fi
  case "$name" in androidx.test.*) continue ;; esac
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    pkgs=$pkgs:$pkg
  fi
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$t/generated-sources/r" --extra-packages "$pkgs" -F "$t/resources.ap_"

cat > "$t/test-aar-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=$app_pkg
PROPS
