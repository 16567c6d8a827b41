#!/usr/bin/env bash
# Links the app's resources with those of its AAR libraries through Debian's aapt into target/resources.ap_,
# writes the libraries' R classes to target/generated-sources/r and puts the libraries' classes into target/classes.
set -euo pipefail
cd "$(dirname "$0")"
out=target; rm -rf $out/aar-unpacked $out/generated-sources/r
mkdir -p $out/aar-unpacked $out/generated-sources/r $out/classes
res=(); pkgs=()
for aar in $out/aar/*.aar; do
  dir=$out/aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out/classes
  pkg=$(grep -o -m1 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  # The project's own androidx/recyclerview/R.java is the R compiled for that package
  [ "$pkg" = androidx.recyclerview ] || pkgs+=("$pkg")
  if [ -d "$dir/res" ]; then
    # aapt 1 takes no <id name="x"/> inside values
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $out/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $out/resources.ap_
# The project's own R.java is the R compiled for the app
rm $out/generated-sources/r/cz/jalrato/fikupdater/R.java
