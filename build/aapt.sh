#!/usr/bin/env bash
# Puts every AAR's classes on the class paths (Maven does not) and links the app's and the
# AARs' resources with Debian's aapt: R.java for each package and target/resources.ap_.
set -euo pipefail
framework="$1"
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/aar $t/generated-sources/r
main=$(tr ':' '\n' < $t/aar-main.txt)
res=(-S src/main/res) pkgs=()
for aar in $(tr ':' '\n' < $t/aar-test.txt); do
  [ -n "$aar" ] || continue
  dir=$t/aar/$(basename "$aar" .aar)
  [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
  if grep -qxF "$aar" <<< "$main"; then dest=$t/classes; else dest=$t/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  if grep -qxF "$aar" <<< "$main" && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I "$framework" --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
