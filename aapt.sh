#!/usr/bin/env bash
# Unpacks every AAR that Maven copied, makes R and the resource apk with Debian's aapt from src/main/res and every unpacked AAR's res,
# and puts each AAR's classes.jar into target/classes for the compiler and the tests.
set -euo pipefail
aars=$1 target=$2
cd "$(dirname "$0")"
res=(-S src/main/res) packages=()
mkdir -p "$target/classes" "$target/generated-sources/r"
for aar in $(find "$aars" -name '*.aar'); do
    [ -d "${aar%.aar}" ] || unzip -qo "$aar" -d "${aar%.aar}"
done
while IFS= read -r manifest; do
    dir=$(dirname "$manifest")
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)")
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
done < <(find "$aars" -name AndroidManifest.xml | sort)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res[@]}" --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
