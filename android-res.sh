#!/bin/bash
# Unpacks the classes of each AAR that Maven copied to target/aar into target/classes, and runs aapt
# once over the app's and the AARs' resources: it writes R (for the app and each AAR with
# resources) into the folder given as $1 and the resource package target/sillaexporadora.ap_.
set -e
cd "$(dirname "$0")"
r_dir=$1
mkdir -p target/classes "$r_dir"
res_args=()
packages=()
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q -o "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" || true
    unzip -q -o "$dir/classes.jar" -d target/classes
    if [ -n "$(find "$dir/res" -type f 2>/dev/null | head -1)" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$r_dir" -F target/sillaexporadora.ap_
