#!/usr/bin/env bash
# Puts the AARs' classes on the class paths, compiles the Android resources with aapt into R
# classes and a resource apk for Robolectric, and builds the native stand-in library.
# Arguments: the build directory, framework-res.apk, the JDK's home.
set -euo pipefail
target=$1; framework=$2; jdk=$3
root=$(pwd)
work=$target/aar-unpacked
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

# unpack NAME.aar into $work/NAME and its jars into the given class folder
unpack() {
  local aar=$1 classes=$2 name
  name=$(basename "$aar" .aar)
  [ -d "$work/$name" ] || { mkdir -p "$work/$name"; unzip -qo "$aar" -d "$work/$name"; }
  for jar in "$work/$name/classes.jar" "$work/$name"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qo "$jar" -x 'META-INF/*' -d "$classes" || [ $? = 11 ]; }
  done
  return 0
}

packages=com.cytavex.hss:com.pelberix.keyos.player
res_args=()
# the support 28 AARs first, so that an androidx AAR holding the same classes wins
for aar in $(ls "$target"/aars/main/*-28.0.0.aar) $(ls "$target"/aars/main/*.aar | grep -v -- '-28.0.0.aar$'); do
  unpack "$aar" "$target/classes"
  name=$(basename "$aar" .aar)
  if [ -s "$work/$name/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -n 1)
    case :$packages: in *:$pkg:*) ;; *) packages=$packages:$pkg;; esac
  fi
  case $name in
    androidx.appcompat.appcompat-1.2.0|androidx.appcompat.appcompat-resources-1.2.0|androidx.core.core-1.3.0|net.hockeyapp.android.HockeySDK-5.2.0) res_args+=(-S "$work/$name/res");;
  esac
done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"
# the first commit's com.sytetia.uk.Manifest stands for the one aapt writes
rm -f "$target/generated-sources/r/com/sytetia/uk/Manifest.java"

# the TLS key of the stand-in server in stubs/, which the tests' JVM trusts
[ -f "$target/standin-tls.p12" ] || "$jdk/bin/keytool" -genkeypair -alias standin -keyalg RSA -keysize 2048 \
  -validity 3650 -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 \
  -keystore "$target/standin-tls.p12" -storepass changeit -keypass changeit

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.sytetia.uk
PROPS

# the stand-in for the maker's native player and DRM libraries (stubs/native), for this machine
native=$target/native; src=stubs/native; mkdir -p "$native"
cc=(gcc -shared -fPIC -O2 -Wall -pthread -I"$jdk/include" -I"$jdk/include/linux")
"${cc[@]}" -Wl,-soname,liblgyplayer.so -o "$native/liblgyplayer.so" $src/player.c $src/source.c $src/register.c
"${cc[@]}" -o "$native/liblgysplayer.so" $src/sdrm.c $src/register.c -L"$native" -llgyplayer -Wl,-rpath,'$ORIGIN'
"${cc[@]}" -o "$native/liblgymsdrm.so" $src/msdrm.c $src/register.c
"${cc[@]}" -o "$native/liblgyhss.so" $src/hss.c $src/register.c
