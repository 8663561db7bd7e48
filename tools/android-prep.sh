#!/usr/bin/env bash
# Fase generate-sources de Maven (cwd = el proyecto):
#  - baja las bibliotecas de tools/android.deps con una sola llamada a Maven y desarma sus clases
#    en target/classes (las de prueba en target/test-classes);
#  - enlaza res/ y assets/ de la app con los res/ de los AAR usando el aapt de Debian: R.java de cada
#    paquete y el apk de recursos que Robolectric lee por com/android/tools/test_config.properties.
set -euo pipefail
APP_ID=$1
T=target
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $FW ]; then
  echo "android-prep: faltan paquetes de Debian: apt-get install -y aapt android-framework-res" >&2; exit 1
fi
mkdir -p $T/aar $T/deps $T/classes $T/test-classes/com/android/tools $T/android $T/generated-sources/r

# Un pom generado con toda la lista, cada una sin sus dependencias transitivas.
if [ ! -f $T/deps/.listo ] || [ tools/android.deps -nt $T/deps/.listo ]; then
  grep -v '^#' tools/android.deps | sed 's/^test //' | awk -F: '{printf "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>", $1, $2, $3, ($4 == "" ? "jar" : $4)}' > $T/android/deps.xml
  printf '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId><version>1</version><dependencies>%s</dependencies></project>' \
    "$(cat $T/android/deps.xml)" > $T/android/deps-pom.xml
  mvn -q -B -f $T/android/deps-pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
    -DoutputDirectory="$PWD/$T/deps" -Dmdep.prependGroupId=true
  touch $T/deps/.listo
fi

# Atributos públicos del framework API 29: los que los AAR nombran y éste no tiene (android:lStar) se quitan.
FW_ATTRS=$T/android/fw-attrs.txt
[ -s $FW_ATTRS ] || aapt dump resources $FW | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z_]*\):.*/\1/p' | sort -u > $FW_ATTRS

RES_ARGS=(); PKGS=()
while read -r linea; do
  case "$linea" in '#'*|'') continue ;; test\ *) dest=$T/test-classes ;; *) dest=$T/classes ;; esac
  IFS=: read -r g a v tipo <<< "${linea#test }"
  f=$T/deps/$g.$a-$v.${tipo:-jar}; d=$T/aar/$g.$a-$v
  if [ ! -f $d/.listo ]; then
    mkdir -p $d
    if [ "$tipo" = aar ]; then
      unzip -qq -o "$f" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d $d || [ $? -eq 11 ]
      # el aapt1 de Debian no conoce la forma corta <id name=".."/> de aapt2
      [ -d $d/res ] && find $d/res -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
      if [ -d $d/res ]; then
        for at in $(grep -rhoE '<(attr|item) name="android:[A-Za-z_]+"' $d/res | sed 's/.*android://; s/"//' | sort -u | comm -23 - $FW_ATTRS); do
          find $d/res -name '*.xml' -exec sed -i -E "/<attr name=\"android:$at\"[^>]*\/>/d; /<item name=\"android:$at\">.*<\/item>/d" {} +
        done
      fi
    else
      cp "$f" $d/classes.jar
    fi
    for j in $d/classes.jar $d/libs/*.jar; do
      [ -f "$j" ] && { unzip -qq -o "$j" -d $dest -x 'META-INF/MANIFEST.MF' || [ $? -eq 11 ]; }
    done
    touch $d/.listo
  fi
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    RES_ARGS+=(-S $d/res)
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)")
  fi
done < tools/android.deps

sed "s/\${applicationId}/$APP_ID/g" src/main/AndroidManifest.xml > $T/android/AndroidManifest.xml
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$APP_ID" | paste -sd: -)
aapt package -f -m --auto-add-overlay -M $T/android/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -A src/main/assets -I $FW -J $T/generated-sources/r -F $T/android/resources.ap_ --extra-packages "$EXTRA"

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$T/android/AndroidManifest.xml
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=$APP_ID
PROPS

