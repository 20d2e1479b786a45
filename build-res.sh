#!/bin/bash
# Maven puts no AAR on a class path: unpack each AAR's classes into target/classes (androidx.test's
# monitor into target/test-classes), then let Debian's aapt make R and the resource package from
# src/main/res and each AAR's res.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/assets
res=() pkgs=()
for f in $T/aar/*.aar; do
  d=${f%.aar}
  mkdir -p "$d" && (cd "$d" && jar xf "../$(basename "$f")")
  if [ -f "$d/classes.jar" ]; then
    case "$d" in *monitor*|*espresso*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    (cd "$out" && jar xf "../../$d/classes.jar")
  fi
  case "$d" in *support-compat*) continue ;; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 rejects <id name="x"/> in values files
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g'
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  -F $T/resources.ap_ --extra-packages "$extra"
