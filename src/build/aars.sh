#!/bin/bash
# Unpacks the AARs that antrun copied into target/aars, then makes R and the resource apk with aapt.
set -e
cd target
res=() pkgs=()
for scope in main test; do
  for aar in aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    out=classes; [ $scope = test ] && out=test-classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out -x 'META-INF/*'
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
  done
done
mkdir -p generated-sources/r
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" -A ../src/main/assets \
  ${extra:+--extra-packages $extra} -J generated-sources/r -F app.ap_
