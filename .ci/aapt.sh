#!/usr/bin/env bash
# Links the app's resources with those of the unpacked support-library AARs using Debian's aapt:
# writes R.java (the app's and each library's) into $3 and the linked resources into $4.
# Usage: aapt.sh <project dir> <unpacked aar dir> <gen dir> <resources.ap_>
set -e
base=$1; aars=$2; gen=$3; out=$4
args=(); pkgs=()
for d in "$aars"/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$out" \
  --extra-packages "$extra"
