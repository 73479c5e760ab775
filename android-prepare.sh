#!/bin/sh
# Run by maven-antrun-plugin in generate-sources, after maven-dependency-plugin copied the AARs
# to $T/aar/<scope>/<artifactId>.aar.  $1 = ${project.build.directory}, $2 = the JDK's keytool.
set -eu
T="$1"
res="-S src/main/res"; pkgs=""
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/tls"
for aar in "$T"/aar/*/*.aar; do
  d="${aar%.aar}"; rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && jar xf "$aar")
  case "$aar" in
    */compile/*) (cd "$T/classes" && jar xf "$d/classes.jar")       # javac + surefire see it
                 if [ -d "$d/res" ]; then
                   res="$res -S $d/res"
                   pkgs="$pkgs${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
                 fi ;;
    */test/*)    (cd "$T/test-classes" && jar xf "$d/classes.jar") ;;  # androidx.test:monitor for Robolectric
  esac
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  $res -A src/main/assets --extra-packages "$pkgs" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.rensatec.login
PROPS
# The backend stand-in's TLS key and certificate, for the test JVM only (never committed).
rm -f "$T/tls/backend.p12"
"$2" -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=dev.api.example \
  -ext SAN=dns:dev.api.example,dns:dev-gateway.example,dns:localhost,ip:127.0.0.1 \
  -storetype PKCS12 -keystore "$T/tls/backend.p12" -storepass changeit -keypass changeit
