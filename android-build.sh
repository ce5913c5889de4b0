#!/usr/bin/env bash
# Android part of the Maven build (run by maven-antrun-plugin in the initialize phase):
# unpacks the AARs that maven-dependency-plugin copied into target/aars, puts their classes on the
# class paths, links src/main/res with the AARs' res through Debian's aapt into app.R (and the AARs'
# own R classes) and target/resources.ap_, tells Robolectric where the manifest and resources are,
# and makes the key pair of the loopback HTTPS stand-in server.
set -euo pipefail
target=target
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/aar-classes" "$target/test-classes/com/android/tools" "$target/aar" "$gen"

res_args=()
packages=()
for aar in "$target"/aars/main/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] || continue
    # target/classes for compiling and running, aar-classes for kapt (which leaves target/classes out)
    unzip -q -o "$jar" -d "$target/classes"
    unzip -q -o "$jar" -d "$target/aar-classes"
  done
  if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then
    # aapt v1 reads neither <id name="x"/> nor format= on attributes of the android namespace, and
    # Debian's framework-res predates android:lStar
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"/\1/g' \
      -e '/<attr name="android:lStar"\/>/d' -e 's/android:lStar="[^"]*"//g' \
      -e 's/<attr[[:space:]]+format="[^"]*"[[:space:]]+(name="android:[^"]*")/<attr \1/g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [[ -s $dir/R.txt ]]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$target"/aars/test/*.aar; do
  [[ -f $target/aars/main/$(basename "$aar") ]] && continue
  tmp=$target/aar/test-$(basename "$aar" .aar)
  rm -rf "$tmp" && mkdir -p "$tmp" && unzip -q -o "$aar" -d "$tmp"
  [[ -f $tmp/classes.jar ]] && unzip -q -o "$tmp/classes.jar" -d "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package app ${extra:+--extra-packages "$extra"} \
  -S src/main/res "${res_args[@]}" -A src/main/assets \
  -J "$gen" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=app
EOF

if [[ ! -f $target/stub.p12 ]]; then
  keytool -genkeypair -alias stub -keyalg RSA -keystore "$target/stub.p12" -storetype PKCS12 \
    -storepass changeit -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 -validity 3650 2>/dev/null
fi
