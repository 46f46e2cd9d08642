#!/usr/bin/env bash
# Android build step, run by Maven (generate-sources) after it has copied the AARs into target/aar:
# unpacks them, puts each AAR's classes into target/classes, links the app's res/ with Capacitor's and the AARs'
# against Debian's framework-res.apk with aapt, writes the libraries' R classes (the app's own R.java
# stays as it is), the resource apk and merged assets, and the test_config.properties Robolectric reads.
set -euo pipefail
cap=$1 t=target g=target/android
rm -rf $g; mkdir -p $g/assets $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res -S "$cap/res") extra=()
for a in $t/aar/*.aar; do rm -rf ${a%.aar}; unzip -q $a -d ${a%.aar}; done
# framework-res is Android 10, without android:lStar; aapt 1 reads <id> only as <item type="id">.
sed -i '/android:lStar/d' $t/aar/core/res/values/values.xml
sed -i 's/<id name=/<item type="id" name=/' $t/aar/*/res/values/values.xml
for d in $t/aar/*/; do d=${d%/}
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
  [ -d $d/res ] && res+=(-S $d/res)
  [ -s $d/R.txt ] && extra+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
cp -r "$cap/assets/." $g/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -F $g/resources.ap_ -A $g/assets
rm -f $t/generated-sources/r/R.java  # aapt writes a stray copy of the last package's R here
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$g/assets
android_resource_apk=$PWD/$g/resources.ap_
android_custom_package=ir.tordevik.app
P
# A key pair for the TLS servers of a run (the stand-in relay, a test's port 443); the run's JVM trusts it
# through -Djavax.net.ssl.trustStore (pom.xml).
[ -f $t/tls.p12 ] || keytool -genkeypair -alias local -keyalg EC -validity 30 -dname CN=localhost -storetype PKCS12 -keystore $t/tls.p12 \
  -storepass changeit -ext san=dns:localhost,dns:www.lanparty.example,dns:f.lanparty.example,ip:127.0.0.1 2>/dev/null
