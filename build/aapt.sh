#!/usr/bin/env bash
# Run by the pom in target/: unpacks the AARs that copy-dependencies put in aar/main and aar/test,
# puts their classes on the main and test class paths, and makes R and the resources apk with
# aapt from the app's res and the main AARs' res.
set -e
mkdir -p classes test-classes generated-sources/r
res=() packages=()
for aar in aar/main/*.aar aar/test/*.aar; do
	dir=unpacked/$(basename "$aar" .aar)
	rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
	case $aar in aar/main/*) classes=classes;; *) classes=test-classes;; esac
	unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d $classes
	if [ $classes = classes ] && [ -d "$dir/res" ]; then
		res+=(-S "$dir/res")
		packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
	fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
	-M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
