#!/usr/bin/env bash
# Build step for the Android parts Maven has no plug-in for here: puts the AARs' classes on the
# class path, makes R and the resource APK with Debian's aapt, tells Robolectric where they are, and
# makes the certificate and hosts file that point the app's example hosts at the server replacement.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $target/classes $target/test-classes/com/android/tools $target/generated-sources/r $target/aar-unpacked

res=(-S src/main/res)
packages=()
for aar in $target/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar-unpacked/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d $target/classes -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt predates the <id> tag in values files, and its framework (API 29) has no lStar.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"/d' {} +
    find "$dir/res" -name '*.xml' -exec sed -i -E 's# android:lStar="[^"]*"##g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
# aapt knows the framework of API 29, which has no microphone or camera service types: its copy of
# the manifest leaves that attribute out (Robolectric reads the manifest itself).
mkdir -p $target/aapt && sed -E 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $target/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M $target/aapt/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I $framework -J $target/generated-sources/r ${extra:+--extra-packages "$extra"} -F $target/jvright.ap_

cat > $target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$target/jvright.ap_
android_custom_package=tech.talroria.jvright
PROPS

printf '%s app.example service.example updates.example messenger.example primary.example legacy.example\n' "${STUB_HOST:-127.0.0.1}" > $target/hosts
if [ ! -f $target/stub-server.p12 ]; then
  keytool -genkeypair -alias stub -keyalg EC -groupname secp256r1 -validity 3650 -dname CN=app.example \
    -ext san=dns:app.example,dns:service.example,dns:updates.example,dns:messenger.example,dns:primary.example \
    -keystore $target/stub-server.p12 -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore $target/stub-server.p12 -storepass changeit -file $target/stub.cer >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file $target/stub.cer -keystore $target/stub-trust.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
