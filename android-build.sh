#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AAR dependencies that
# maven-dependency-plugin copied to target/aar, compiles the resources with
# Debian's aapt (R for the app and every library package), writes Robolectric's
# test_config.properties and makes the stub server's self-signed certificate.
set -euo pipefail
framework=$1
base=$(cd "$(dirname "$0")" && pwd)
target=${2:-$base/target}
ex=$target/aar-exploded
testcp=$target/aar-test-classes
rm -rf "$ex" "$testcp" "$target/generated-sources/r"
mkdir -p "$ex" "$testcp/com/android/tools" "$target/classes" "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$target"/aar/app/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$ex/$name"
  for jar in "$ex/$name"/classes.jar "$ex/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'
  done
  [ -d "$ex/$name/res" ] && res_args+=(-S "$ex/$name/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$ex/$name/AndroidManifest.xml" | head -1)")
done
for aar in "$target"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  [ -d "$ex/$name" ] && continue
  unzip -qo "$aar" -d "$ex/test-$name"
  unzip -qo "$ex/test-$name/classes.jar" -d "$testcp" -x 'META-INF/*'
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"

cat > "$testcp/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=pt.tous.tousfuncionarios
PROPS

# The stub server's certificate names every https host of the code (stubs/hosts).
mkdir -p "$target/stubs"
if [ ! -f "$target/stubs/truststore.jks" ]; then
  san=$(awk '!/^#/ && NF>1 {for (i=2;i<=NF;i++) printf "%sdns:%s", (n++?",":""), $i}' "$base/stubs/hosts")
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
    -ext "SAN=$san" -keystore "$target/stubs/keystore.jks" -storetype JKS \
    -storepass changeit -keypass changeit -noprompt >/dev/null
  keytool -exportcert -alias stub -keystore "$target/stubs/keystore.jks" -storepass changeit \
    -file "$target/stubs/stub.cer" >/dev/null
  keytool -importcert -alias stub -file "$target/stubs/stub.cer" -keystore "$target/stubs/truststore.jks" \
    -storetype JKS -storepass changeit -noprompt >/dev/null
fi
