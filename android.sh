#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) once maven-dependency-plugin has copied every AAR to target/aars/.
# Needs Debian's aapt and android-framework-res (Android 10, API 29) and unzip.
set -eu
command -v aapt >/dev/null || { echo "android.sh: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
PKG=com.pelriren.geekgamer.internal_measurement      # package of the app's R class
T=target A=target/aar L=target/aar-res G=target/generated-sources/r

# 1. AAR classes (classes.jar, libs/*.jar) -> target/classes, which is on the compile and the test class path
rm -rf $A && mkdir -p $A $T/classes
for aar in $T/aars/*.aar; do unzip -qo "$aar" -d "$A/$(basename "$aar" .aar)"; done
for jar in $A/*/classes.jar $A/*/libs/*.jar; do if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi; done

# 2. AAR resources, rewritten for aapt 1 and API 29 (AARs are made by aapt2 against API 34):
#    inline <macro>s; <id>, % <dimen> as <item>; no format= on android: attrs; forward @id refs as @+id;
#    android:lStar (API 31) as a local attr, so R.styleable.ColorStateListItem_android_lStar still exists;
#    API 31 system colors (dynamic color only) as a gray
rm -rf $L $G && mkdir -p $L $G
S=""
for res in $A/*/res; do n=$(basename "$(dirname "$res")"); cp -r "$res" "$L/$n"; S="$S -S $L/$n"; done
grep -rho '<macro name="[^"]*">[^<]*</macro>' $L | sed 's#<macro name="\(.*\)">\(.*\)</macro>#s|@macro/\1\\b|\2|g#' > $T/macros.sed
grep -rl '@macro/' $L | xargs -r sed -i -f $T/macros.sed
find $L -name '*.xml' -exec sed -i -e '/<macro /d' \
  -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
  -e 's#<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>#<item name="\1" type="dimen">\2</item>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
  -e 's#"@id/#"@+id/#g' \
  -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g' \
  -e 's# android:lStar="[^"]*"##g' \
  -e 's#@android:color/system_[a-z0-9_]*#@android:color/darker_gray#g' {} +

# 3. R.java, and the resource APK that Robolectric loads (src/test/resources/com/android/tools/test_config.properties)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --custom-package $PKG -J $G -F $T/resources.ap_

# 4. Library code reads its own R (androidx.appcompat.R$styleable...): give each AAR package an R whose nested
#    classes extend the app's, so the JVM finds those static fields, with the app's ids, in the superclass
R=$G/$(echo $PKG | tr . /)/R.java
sed -i 's/public static final class/public static class/' $R
TYPES=$(sed -n 's/^ *public static class \([a-z]*\) {.*/\1/p' $R)
sed -n 's/.*package="\([^"]*\)".*/\1/p' $A/*/AndroidManifest.xml | sort -u | while read -r p; do
  d=$G/$(echo "$p" | tr . /) && mkdir -p "$d"
  { echo "package $p; public final class R {"
    for t in $TYPES; do echo "  public static final class $t extends $PKG.R.$t {}"; done
    echo "}"; } > "$d/R.java"
done
