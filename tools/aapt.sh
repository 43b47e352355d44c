#!/usr/bin/env bash
# Compiles src/main/res with the AARs' res/ (from tools/aars.sh) into target/app.ap_ and R.java files
# (the app's, and one for each package in build/aar/packages.txt), against Debian's API 29 framework-res.apk.
# Run by mvn (exec-maven-plugin, generate-sources).
set -euo pipefail
cd "$(dirname "$0")/.."
r=target/generated-sources/r
rm -rf "$r"; mkdir -p "$r"
libs=()
while read -r d; do libs+=(-S "$d"); done < build/aar/res.txt
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${libs[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(paste -sd: build/aar/packages.txt):com.github.kr328.clash" \
  -m -J "$r" -F target/app.ap_
