#!/usr/bin/env bash
# Unpacks the library AARs, runs Debian's aapt over the app's and the libraries' resources (R.java and the
# resource package) and writes Robolectric's test_config.properties. Called by Maven in generate-sources.
set -euo pipefail
base=$1
target=$2
pkg=com.lorvafen.airmobility.client
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools" "$target/aar-unpacked"
resArgs=()
extra=()
for aar in "$target"/aar/*.aar; do
	name=$(basename "$aar" .aar)
	dir="$target/aar-unpacked/$name"
	rm -rf "$dir"
	mkdir -p "$dir"
	unzip -q -o "$aar" -d "$dir"
	if [ -f "$dir/classes.jar" ]; then
		unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
	fi
	case "$name" in
		androidx.*) continue ;;
	esac
	if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
		resArgs+=(-S "$dir/res")
		extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
assetArgs=()
if [ -d "$base/src/main/assets" ]; then
	assetArgs=(-A "$base/src/main/assets")
fi
extraPackages=$(IFS=:; echo "${extra[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resArgs[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
	--custom-package "$pkg" --extra-packages "$extraPackages" "${assetArgs[@]}" -F "$target/resources.ap_"
{
	echo "android_resource_apk=$target/resources.ap_"
	echo "android_merged_manifest=$base/src/main/AndroidManifest.xml"
	if [ -d "$base/src/main/assets" ]; then
		echo "android_merged_assets=$base/src/main/assets"
	fi
	echo "android_custom_package=$pkg"
} > "$target/test-classes/com/android/tools/test_config.properties"
