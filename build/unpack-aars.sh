#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into $1: each one's classes.jar and libs/*.jar go into the
# class folder $2 (Maven's class path takes no AAR), and its res/ and manifest package into $3/<name>/ for aapt.
set -euo pipefail
aars=$1 classes=$2 keep=$3
mkdir -p "$classes" "$keep"
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$keep/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 > "$dir/package"
    rm -f "$dir"/classes.jar; rm -rf "$dir"/libs
done
