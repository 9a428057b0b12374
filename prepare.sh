#!/usr/bin/env bash
# Run before Maven. Makes the AndroidX AARs usable by Maven (each AAR's classes.jar as the .jar
# in the local repository) and links the app's and the libraries' resources with aapt2 into
# target/app.ap_, which Robolectric loads, writing the libraries' R classes as sources.
set -euo pipefail
cd "$(dirname "$0")"
REPO=${MAVEN_REPO:-$HOME/.m2/repository}
# aapt2 links against Android 14's framework resources (android:attr/lStar, which androidx.core
# uses, is missing from Debian's Android 10 framework-res.apk, and aapt2 can't read the 15 jar).
ANDROID_ALL=org.robolectric:android-all:14-robolectric-10818077
FRAMEWORK="$REPO/org/robolectric/android-all/14-robolectric-10818077/android-all-14-robolectric-10818077.jar"
mkdir -p target
for pass in 1 2 3 4 5 6; do
  [ -d "$REPO/androidx" ] && find "$REPO/androidx" -name '*.pom' -exec sed -i '/<type>aar<\/type>/d' {} +
  mvn -B -q dependency:resolve > target/resolve.log 2>&1 && break
  [ "$pass" = 6 ] && { cat target/resolve.log; exit 1; }
  for art in $(grep -o 'androidx[a-z0-9.]*:[a-z0-9-]*:jar:[^ ,:]*' target/resolve.log | sort -u); do
    IFS=: read -r g a _ v <<< "$art"
    mvn -B -q dependency:get -Dtransitive=false -Dartifact="$g:$a:$v:aar" > /dev/null
    d="$REPO/${g//.//}/$a/$v"
    rm -f "$d"/*.lastUpdated
    unzip -p "$d/$a-$v.aar" classes.jar > "$d/$a-$v.jar" 2>/dev/null || cp "$d/$a-$v.aar" "$d/$a-$v.jar"
  done
done

[ -f "$FRAMEWORK" ] || mvn -B -q dependency:get -Dtransitive=false -Dartifact="$ANDROID_ALL" > /dev/null
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/generated-sources/r
res=() packages=()
for jar in $(tr ':' ' ' < target/classpath.txt); do
  aar="${jar%.jar}.aar"
  [ -f "$aar" ] || continue
  d="target/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  if [ -d "$d/res" ]; then aapt2 compile --dir "$d/res" -o "$d/res.zip"; res+=(-R "$d/res.zip"); fi
  [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt2 compile --dir src/main/res -o target/app-res.zip
# The ids named in the committed R.java keep their values.
perl -ne 'next unless /class (\w+) \{ public static int ([^;]*);/; my $t = $1;
  for (split /,\s*/, $2) { my ($n, $v) = split /\s*=\s*/; $n =~ s/_/./g if $t eq "style";
  printf "com.example.myapplication8:%s/%s = 0x%x\n", $t, $n, $v }' \
  src/main/java/com/example/myapplication8/R.java > target/stable-ids.txt
# Debian's aapt2 (Android 10) doesn't know <queries>: --warn-manifest-validation lets it pass.
aapt2 link -o target/app.ap_ -I "$FRAMEWORK" --warn-manifest-validation --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${res[@]}" -R target/app-res.zip --java target/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" --stable-ids target/stable-ids.txt
rm target/generated-sources/r/com/example/myapplication8/R.java
