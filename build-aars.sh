#!/bin/bash
# Unpacks the classes of the AAR dependencies and makes R and target/resources.ap_ with aapt.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar/x && mkdir -p $T/aar/x $T/classes $T/test-classes $T/generated-sources/r
res=() pkgs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for a in $T/aar/$scope/*.aar; do
    [ -e "$a" ] || continue
    [ $scope = test ] && [ -e "$T/aar/main/$(basename "$a")" ] && continue
    d=$T/aar/x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && { unzip -qo "$j" -x 'META-INF/*' -d $out 2>/dev/null || [ $? = 11 ]; }; done
    if [ $scope = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" "${assets[@]}" \
  -J $T/generated-sources/r ${extra:+--extra-packages $extra} -F $T/resources.ap_
