#!/usr/bin/env bash
# Maven's initialize step: Maven puts no AAR on a class path, so this copies the androidx closure in
# android-deps.txt (group:artifact:version:type[:test], each non-transitive), unzips the classes
# into target/classes (test ones into target/test-classes), and links the libraries' resources with
# the app's manifest into target/app.ap_ and their R.java files, for the build and Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
t=target
[ "$t/app.ap_" -nt android-deps.txt ] && [ "$t/app.ap_" -nt src/main/AndroidManifest.xml ] && exit 0
rm -rf $t/lib $t/aar $t/res $t/generated-sources/r
mkdir -p $t/classes $t/test-classes $t/aar $t/res $t/generated-sources/r
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>android-deps</artifactId><version>1</version><dependencies>'
  while IFS=: read -r g a v type scope; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$type</type><scope>${scope:-compile}</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < android-deps.txt
  echo '</dependencies></project>'
} > $t/android-deps.xml
mvn -q -B -f $t/android-deps.xml dependency:copy-dependencies -DoutputDirectory=lib -Dmdep.useSubDirectoryPerScope=true
packages=()
for f in $t/lib/*/*; do
  out=$t/classes; [[ $f == */test/* ]] && out=$t/test-classes
  name=$(basename "${f%.*}")
  if [[ $f == *.jar ]]; then unzip -qo "$f" -d $out; continue; fi
  d=$t/aar/$name
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # The API 29 framework that aapt2 links against has no android:lStar (API 31).
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i '/android:lStar/d' {} +
    aapt2 compile --dir "$d/res" -o $t/res/"$name".zip
  fi
done
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay -o $t/app.ap_ --java $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" $t/res/*.zip
