#!/bin/bash
# Called by exec-maven-plugin in generate-sources, from ${basedir}, with $1 = ${project.build.directory}.
# Input: target/aar/{compile,runtime,test}/*.aar, copied there by maven-dependency-plugin:copy-dependencies.
set -euo pipefail
T=$1
FW=/usr/share/android-framework-res/framework-res.apk
X=$T/aar-x; GEN=$T/generated-sources/r
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
res=(-S src/main/res); pkgs=com.mibedor.viewer
for aar in "$T"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")"); d=$X/$scope/$(basename "$aar" .aar); mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  # 1. class path: AAR classes.jar (+ libs/*.jar) unzipped into the output dirs, which Maven always puts on the class paths
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  [ "$scope" = test ] && continue
  # 2. aapt v1 compatibility: <id name=x/> (aapt2-only short form) and format= on android: attrs (aapt1 'already defined')
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    res+=(-S "$d/res")
  fi
  # a library whose R.txt is non-empty has code that reads its own <package>.R at run time
  [ -s "$d/R.txt" ] && pkgs+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
# 3. R.java for the app, com.mibedor.viewer and every library package, plus the resource APK for Robolectric
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml "${res[@]}" \
  -I "$FW" -J "$GEN" --extra-packages "$pkgs" -F "$T/resources.ap_"
# 4. tell Robolectric where the resources are (the file AGP would write); the APK's compiled manifest gives package and theme
printf 'android_resource_apk=%s\n' "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
# 5. the stand-in server's TLS key and certificate, for its host names (stubs/hosts); the test JVM trusts it
[ -f "$T/stub-tls.p12" ] || keytool -genkeypair -keystore "$T/stub-tls.p12" -storetype PKCS12 -storepass changeit \
  -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=ambra.test \
  -ext SAN=dns:ambra.test,dns:access.ambra.test,dns:sso.ambra.test,dns:engine.ambra.test,dns:demo.ambra.test,dns:clinic.ambra.test >/dev/null 2>&1
