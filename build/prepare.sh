#!/usr/bin/env bash
# Unpacks the AARs Maven resolved (classes onto the class paths, res for aapt), merges the manifests,
# runs Debian's aapt to make R and the resources apk, and writes the config Robolectric reads.
set -euo pipefail
T=target
APP_PACKAGE=com.example.bbc.ipos
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/gen-res/values $T/generated-sources/r

unpack() { # $1 = aar, $2 = class output folder
  local name dir
  name=$(basename "$1" .aar)
  dir=$T/aar/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -0pi -e '
        s/<id name=/<item type="id" name=/g;
        s{(<declare-styleable\b.*?</declare-styleable>)}{ my $s = $1; $s =~ s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; $s =~ s/<attr\s+format="[^"]*"\s+(name="android:)/<attr $1/g; $s }gse;'
    fi
    touch "$dir/.done"
  fi
}

main_aars=$(tr ':' '\n' < $T/aars-main.txt)
RES_ARGS=(-S src/main/res -S $T/gen-res)
PACKAGES=()
for a in $main_aars; do
  [ -n "$a" ] || continue
  unpack "$a" $T/classes
  d=$T/aar/$(basename "$a" .aar)
  [ -d "$d/res" ] && RES_ARGS+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && PACKAGES+=("$p")
done
for a in $(tr ':' '\n' < $T/aars-test.txt); do
  case ":$(cat $T/aars-main.txt):" in *":$a:"*) continue ;; esac
  unpack "$a" $T/test-classes
done
PACKAGES+=(com.dalvotix.dxcharts)

# every @+id / @id used in any res folder, declared once
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  grep -rhoE '@\+?id/[A-Za-z0-9_]+' src/main/res $T/aar/*/res 2>/dev/null | sed -E 's/@\+?id\///' | sort -u |
    sed 's/.*/    <item type="id" name="&"\/>/'
  echo '</resources>'
} > $T/gen-res/values/gen_ids.xml

# the app manifest with the AARs' <application> children (Play services needs its version meta-data)
children=$(for a in $main_aars; do
  m=$T/aar/$(basename "$a" .aar)/AndroidManifest.xml
  perl -0ne 'print $1 if /<application[^>]*?(?<!\/)>(.*?)<\/application>/s' "$m"
done | sed 's/\${applicationId}/'$APP_PACKAGE'/g')
CHILDREN="$children" perl -0pe 's{</application>}{$ENV{CHILDREN}\n    </application>}' src/main/AndroidManifest.xml > $T/AndroidManifest.xml

rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay --min-sdk-version 21 --target-sdk-version 34 \
  -M $T/AndroidManifest.xml -I $FRAMEWORK "${RES_ARGS[@]}" \
  -J $T/generated-sources/r -F $T/resources.ap_

# the app's R with open nested classes; each library package gets an R whose nested classes extend them
R=$T/generated-sources/r/${APP_PACKAGE//.//}/R.java
sed -i 's/public static final class /public static class /' $R
nested=$(grep -oE 'public static class [a-z]+' $R | awk '{print $4}')
for p in $(printf '%s\n' "${PACKAGES[@]}" | sort -u); do
  [ "$p" = "$APP_PACKAGE" ] && continue
  f=$T/generated-sources/r/${p//.//}/R.java
  mkdir -p "$(dirname "$f")"
  {
    echo "package $p;"
    echo "public final class R {"
    for n in $nested; do echo "    public static final class $n extends $APP_PACKAGE.R.$n {}"; done
    echo "}"
  } > "$f"
done

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
