#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (classes onto the class path, res/ for aapt2) and makes
# com.gallevel.R, the libraries' R classes and the resource table that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/res $T/generated-sources/r
mkdir -p $T/aar $T/res/flat $T/generated-sources/r $T/classes $T/test-classes
runtime=$(tr ':' '\n' < $T/aars-runtime.txt)
extra=() overlays=()
for aar in $(tr ':' '\n' < $T/aars-all.txt); do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  unzip -qo "$aar" -d "$dir"
  out=$T/test-classes
  if grep -qxF "$aar" <<< "$runtime"; then out=$T/classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$out"; fi
  done
  if [ -d "$dir/res" ]; then
    aapt2 compile --dir "$dir/res" -o $T/res/flat/$name.zip
    overlays+=(-R $T/res/flat/$name.zip)
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # The first commit's androidx/cardview/R.java stands for cardview's R.
  if [ -s "$dir/R.txt" ] && [ "$pkg" != androidx.cardview ]; then extra+=("$pkg"); fi
done
# The ids of src/main/java/androidx/cardview/R.java stay those resources' ids.
awk '/static final class/ {type = $5}
     type ~ /^(attr|color|dimen|style)$/ && /static final int [A-Za-z_]+ = [0-9]+;/ {
       name = $5; id = $7; sub(";", "", id); if (type == "style") gsub("_", ".", name)
       printf "com.gallevel:%s/%s = 0x%08x\n", type, name, id }' \
  src/main/java/androidx/cardview/R.java > $T/res/stable-ids.txt
aapt2 compile --dir src/main/res -o $T/res/app.zip
aapt2 link -o $T/res/resources.apk -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --java $T/generated-sources/r --auto-add-overlay \
  --stable-ids $T/res/stable-ids.txt --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  $T/res/app.zip "${overlays[@]}"
