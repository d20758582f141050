# Maven's generate-sources step: unpacks each AAR that pom.xml copied to target/aar, puts its
# classes in target/classes, and links the app's and the AARs' resources with Debian's aapt into
# target/res.apk, with the AARs' R classes in target/r. The app's own R.java stays in the source.
set -e
cd target
mkdir -p classes r
res= packages=
for aar in aar/*.aar; do
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    packages=$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
    if [ -d "$dir/res" ]; then
        # aapt1 reads no <id name="…"/>, only its older form.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        res="$res -S $dir/res"
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages "${packages#:}" \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J r -F res.apk
rm r/com/norberia/bridge/R.java
