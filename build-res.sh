#!/bin/bash
# Run by Maven (generate-sources): unpacks the AndroidX AARs that pom.xml copied to target/aar, puts their
# classes on the class path, packages their resources with the app's (Debian's aapt1), compiles each library's R
# (the app's own R is the hand-written R.java) and tells Robolectric where the app's manifest and resources are.
set -e
t=target
rm -rf $t/aars $t/gen
mkdir -p $t/aars $t/gen $t/classes/com/android/tools
res=() pkgs=()
for aar in $t/aar/*.aar; do
    d=$t/aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    [ -d "$d/res" ] || continue
    # aapt1 rejects <id name="x"/>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/app.apk -J $t/gen \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -r $t/gen/com/privalio
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
cat > $t/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.apk
android_custom_package=com.privalio.riderwidgetlite
PROPS
