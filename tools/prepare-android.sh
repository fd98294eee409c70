#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R and the resource table with Debian's aapt.
# Usage: prepare-android.sh <build dir>   (run by Maven in generate-sources)
set -euo pipefail
B=$1
P=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$B/classes" "$B/test-classes" "$B/aar" "$B/generated-sources/r"

# Unpacked again whenever the set of AARs changes.
if [ "$(ls "$B"/aars)" != "$(cat "$B/aar/.unpacked" 2>/dev/null)" ]; then
  for a in "$B"/aars/*.aar; do
    n=$(basename "$a" .aar)
    d="$B/aar/$n"
    rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$a" -d "$d"
    case "$n" in monitor-*|espresso-*) out="$B/test-classes" ;; *) out="$B/classes" ;; esac
    if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$out"; fi
    if [ -d "$d/res" ]; then
      # aapt 10 is older than some library resources:
      # (1) <id name="x"/> → <item type="id" name="x"/>
      grep -rl '<id name=' "$d/res" | xargs -r sed -i -E 's|<id name="([^"]+)"\s*/>|<item type="id" name="\1"/>|g' || true
      # (2) folders qualified -v31 or higher (core-splashscreen's android:windowSplashScreen* attributes)
      find "$d/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[1-9]|[4-9][0-9])' -exec rm -rf {} +
      # (3) android:lStar, which framework-res (API 29) lacks
      grep -rl 'android:lStar' "$d/res" | xargs -r sed -i '/<attr name="android:lStar"/d' || true
    fi
  done
  ls "$B"/aars > "$B/aar/.unpacked"
fi

res=()
pkgs=()
for d in "$B"/aar/*/; do
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
assets=()
[ -d "$P/src/main/assets" ] && assets=(-A "$P/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f --auto-add-overlay -M "$P/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$P/src/main/res" "${res[@]}" "${assets[@]}" --extra-packages "$extra" -m \
  -J "$B/generated-sources/r" -F "$B/app.ap_"
javac -nowarn -d "$B/classes" $(find "$B/generated-sources/r" -name R.java)

# The stand-in of WireGuard's native library (stubs/wg-go), for this machine.
if ls "$P"/stubs/wg-go/*.c > /dev/null 2>&1; then
  jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  mkdir -p "$B/native"
  gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o "$B/native/libwg-go.so" "$P"/stubs/wg-go/*.c
fi
