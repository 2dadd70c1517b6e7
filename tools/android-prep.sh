#!/usr/bin/env bash
# Android build step run by Maven (exec-maven-plugin, phase generate-sources).
# Input: target/aars.txt and target/aars-test.txt, the AAR files Maven resolved (maven-dependency-plugin
# build-classpath, colon-separated paths).
#  1. unzips each AAR into target/aar/<name>/ and rewrites the few aapt2-only spellings aapt 1 rejects
#  2. puts their classes.jar (+ libs/*.jar) into target/classes (main AARs) or target/test-classes (test
#     AARs): both directories are on the class paths Maven hands to kotlinc, javac and surefire
#  3. runs aapt (v1, Debian package aapt) over the app's res/ + every AAR's res/: R.java for the app package
#     and for every AAR package that has resources (--extra-packages), and the resource APK Robolectric loads
#  4. writes com/android/tools/test_config.properties (Robolectric's build-system API) into target/test-classes
# Work is skipped when its outputs are newer than its inputs.
# usage: android-prep.sh BASEDIR BUILD_DIR APP_PACKAGE [MORE_R_PACKAGES (colon-separated, e.g. in-app library packages)]
set -euo pipefail
BASEDIR=$1; BUILD=$2; APP_PACKAGE=$3; MORE_R_PACKAGES=${4:-}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null || { echo "android-prep: '$AAPT' not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-prep: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

extract() {  # extract ZIP DIR  (unzip is much faster than starting a JVM for 'jar xf')
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else (cd "$2" && "${JAVA_HOME:+$JAVA_HOME/bin/}jar" xf "$1"); fi
}

fix_res() {  # rewrite the aapt2-only spellings that newer AARs use into what aapt 1 reads
  [ -d "$1" ] || return 0
  find "$1" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g'
  # aapt 1 does not resolve forward references to ids inside a layout: declare them where they are used
  find "$1" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
}

aar_name() {  # .../<group-last-part>/<artifact>/<version>/<artifact>-<version>.aar -> group-last-part_artifact-version
  local v a g
  v=$(dirname "$1"); a=$(dirname "$v"); g=$(dirname "$a")
  echo "$(basename "$g")_$(basename "$a")-$(basename "$v")"
}

explode() {  # explode LIST_FILE OUT_DIR CLASSES_DIR
  local list=$1 out=$2 classes=$3 aar name j
  local -a aars=()
  [ -s "$list" ] && { IFS=: read -r -a aars < "$list" || true; }
  # a changed set of AARs (a version bump, a removed library): start the exploded and class dirs afresh,
  # so no class or resource of the old version stays behind
  local now; now=$(printf '%s\n' "${aars[@]}" | sort)
  if [ ! -f "$out.list" ] || [ "$(cat "$out.list")" != "$now" ]; then
    rm -rf "$out" "$classes"
  fi
  mkdir -p "$out" "$classes/META-INF/aar-stamps"
  for aar in "${aars[@]}"; do
    [ -f "$aar" ] || continue
    name=$(aar_name "$aar")
    if [ ! -f "$out/$name/.done" ] || [ "$aar" -nt "$out/$name/.done" ]; then
      rm -rf "${out:?}/$name"; mkdir -p "$out/$name"
      extract "$aar" "$out/$name"
      fix_res "$out/$name/res"
      touch "$out/$name/.done"
    fi
    # the stamp lives in the classes dir, so a cleaned classes dir gets the classes again
    if [ ! -f "$classes/META-INF/aar-stamps/$name" ] || [ "$out/$name/.done" -nt "$classes/META-INF/aar-stamps/$name" ]; then
      for j in "$out/$name/classes.jar" "$out/$name"/libs/*.jar; do
        [ -f "$j" ] && extract "$j" "$classes"
      done
      touch "$classes/META-INF/aar-stamps/$name"
    fi
  done
  printf '%s' "$now" > "$out.list"
}
explode "$BUILD/aars.txt"      "$BUILD/aar"      "$BUILD/classes"
explode "$BUILD/aars-test.txt" "$BUILD/aar-test" "$BUILD/test-classes"

# the given ids (src/ids/java) pinned for every resource that src/main/res holds
IDS_RES="$BUILD/res-ids"
python3 "$BASEDIR/tools/public-ids.py" "$BASEDIR/src/ids/java" "$BASEDIR/src/main/res" "$IDS_RES/values/public.xml.new"
if ! cmp -s "$IDS_RES/values/public.xml.new" "$IDS_RES/values/public.xml"; then
  mv "$IDS_RES/values/public.xml.new" "$IDS_RES/values/public.xml"
else
  rm "$IDS_RES/values/public.xml.new"
fi

# resources: the app's first (first -S wins), its pinned ids, then each AAR that has res/
res_args=(-S "$BASEDIR/src/main/res" -S "$IDS_RES")
packages=()
for d in "$BUILD"/aar/*/; do
  [ -d "$d/res" ] || continue
  res_args+=(-S "${d%/}/res")
  pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
[ -n "$MORE_R_PACKAGES" ] && packages+=(${MORE_R_PACKAGES//:/ })
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
assets=()
[ -d "$BASEDIR/src/main/assets" ] && assets=(-A "$BASEDIR/src/main/assets")

R_DIR="$BUILD/generated-sources/r"
APK="$BUILD/resources.ap_"
SIG="$BUILD/aapt.signature"
sig="$APP_PACKAGE|$extra|${res_args[*]}|${assets[*]}"
stale=yes
if [ -f "$APK" ] && [ -d "$R_DIR" ] && [ -f "$SIG" ] && [ "$(cat "$SIG")" = "$sig" ]; then
  newer=$(find "$BASEDIR/src/main/res" "$IDS_RES" "$BASEDIR/src/main/AndroidManifest.xml" "${assets[@]:1}" "$BUILD"/aar/*/.done "$0" \
          -newer "$APK" -print -quit 2>/dev/null || true)
  [ -z "$newer" ] && stale=no
fi
if [ $stale = yes ]; then
  rm -rf "$R_DIR"; mkdir -p "$R_DIR"
  "$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
    -M "$BASEDIR/src/main/AndroidManifest.xml" \
    -I "$FRAMEWORK_RES" \
    "${res_args[@]}" "${assets[@]}" \
    -J "$R_DIR" --extra-packages "$extra" \
    -F "$APK"
  # BuildConfig of the app package (release build: the debug-only paths stay closed)
  cat > "$R_DIR/${APP_PACKAGE//.//}/BuildConfig.java" <<JAVA
package $APP_PACKAGE;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "$APP_PACKAGE";
    public static final boolean APP_DEBUG = false;
}
JAVA
  printf '%s' "$sig" > "$SIG"
  echo "android-prep: aapt: $(( ${#res_args[@]} / 2 )) res dirs, R for $APP_PACKAGE:$extra"
else
  echo "android-prep: resources up to date"
fi

mkdir -p "$BUILD/test-classes/com/android/tools"
cat > "$BUILD/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$APK
android_custom_package=$APP_PACKAGE
PROPS
