#!/usr/bin/env bash
# Run by Maven before compiling (argument: Capacitor's src/main). Unpacks the classes of the AARs in
# target/libs and target/testlibs, links the app's resources with Capacitor's and the AARs' in
# Debian's aapt into target/res.apk, writes the libraries' R classes to target/gen, and points
# Robolectric at the apk.
set -euo pipefail
cap=$1
t=target
rm -rf $t/aar $t/gen
mkdir -p $t/aar $t/gen $t/classes $t/test-classes/com/android/tools
unzip -qo -d $t/aar/monitor $t/testlibs/monitor-*.aar classes.jar
unzip -qo -d $t/test-classes $t/aar/monitor/classes.jar
res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for f in $t/libs/*; do
    case $f in *.jar) unzip -qo -d $t/classes "$f"; continue ;; esac
    d=$t/aar/$(basename "$f" .aar)
    unzip -qo -d "$d" "$f"
    unzip -qo -d $t/classes "$d/classes.jar"
    [ -s "$d/R.txt" ] || continue
    pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    [ -d "$d/res" ] || continue
    # aapt v1 reads neither <id> elements nor android:lStar (API 31): the styleable keeps a local attr.
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' \
        -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' \
        -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
done
# Debian's framework-res doesn't know foregroundServiceType="specialUse"; the manifest keeps it.
sed 's/android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" -A "$cap/assets" -F $t/res.apk -J $t/gen --extra-packages "$pkgs"
# The app's R stands in src/main/java with the ids that res/values/public.xml pins.
rm $t/gen/com/soltavex/cocina/R.java
echo "android_resource_apk=$PWD/$t/res.apk" > $t/test-classes/com/android/tools/test_config.properties
