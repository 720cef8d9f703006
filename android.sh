#!/usr/bin/env bash
# Appelé par Maven (generate-sources) : Capacitor depuis npm, classes et ressources
# des AAR copiés dans target/aar, puis une seule liaison des ressources par aapt.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
T=target
CAP=$T/npm/package/capacitor/src/main
if [ ! -d $CAP ]; then
    mkdir -p $T/npm
    (cd $T/npm && npm pack -q @capacitor/android@8.6.0 && tar xzf capacitor-android-8.6.0.tgz)
fi
rm -rf $T/gen $T/res
mkdir -p $T/gen $T/classes $T/test-classes
cp -r $CAP/java/. $T/gen/

# Ressources : l'appli d'abord, puis Capacitor, puis les AAR.
S=(-S src/main/res -S $CAP/res)
P=com.getcapacitor.android
for f in $T/aar/*.aar; do
    n=$(basename $f .aar)
    d=$T/aar/$n
    rm -rf $d
    unzip -q -o $f -d $d
    # L'AAR de Robolectric ne sert qu'aux tests.
    case $n in monitor-*) c=$T/test-classes ;; *) c=$T/classes ;; esac
    unzip -qq -o $d/classes.jar -d $c
    [ -d $d/res ] || continue
    # aapt 10 lie contre l'API 29 : sans dossiers -v3x, sans lStar, ids en <item>.
    mkdir -p $T/res/$n
    for r in $d/res/*; do
        case $r in *-v3?) ;; *) cp -r $r $T/res/$n/ ;; esac
    done
    find $T/res/$n -name '*.xml' -exec sed -i -E -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/' {} +
    S+=(-S $T/res/$n)
    if [ -s $d/R.txt ]; then
        P+=:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' $d/AndroidManifest.xml)
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${S[@]}" -A $CAP/assets \
    -F $T/app.apk -J $T/gen --extra-packages $P
# Le R de l'appli reste R.java.
rm -r $T/gen/online

# Robolectric trouve l'appli par ce fichier.
c=$T/test-classes/com/android/tools
mkdir -p $c
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=online.bralalio.app\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/app.apk" > $c/test_config.properties
