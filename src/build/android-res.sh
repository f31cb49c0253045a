#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar-files, puts
# their classes where javac and surefire see them (target/classes), and runs
# Debian's aapt over the app's res plus every AAR's res. Output: R.java for the
# app and for each library package whose code uses its own R (target/generated-
# sources/r), and the compiled resources APK (target/resources.ap_) that
# Robolectric loads in binary resources mode.
# Usage: android-res.sh <project basedir> <build dir> <java.home>
set -euo pipefail
shopt -s nullglob
export LC_ALL=C
BASE=$1
OUT=$2
JAR="$3/bin/jar"
[ -x "$JAR" ] || JAR=jar
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

AAR_DIR=$OUT/aar
CLASSES=$OUT/classes
GEN=$OUT/generated-sources/r
rm -rf "$AAR_DIR" "$GEN"
mkdir -p "$AAR_DIR" "$CLASSES" "$GEN"

res_args=()
pkgs=()
for aar in "$OUT"/aar-files/*.aar; do
  dir=$AAR_DIR/$(basename "$aar" .aar)
  mkdir -p "$dir"
  (cd "$dir" && "$JAR" xf "$aar")
  mkdir -p "$dir/classes"
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    (cd "$dir/classes" && "$JAR" xf "$j")
  done
  cp -R "$dir/classes/." "$CLASSES/"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt2 shorthand that aapt (v1) rejects: <id name="x"/> -> <item type="id" name="x"/>
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
    res_args+=(-S "$dir/res")
  fi
  # an R class for every library whose bytecode uses <manifest package>.R (each
  # gets every merged id); that package need not be where its classes live
  if grep -rqs --include='*.class' "${pkg//.//}/R\\$" "$dir/classes"; then
    pkgs+=("$pkg")
  fi
done
assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
echo "aapt: app res + $(( ${#res_args[@]} / 2 )) AAR res dirs; R also for: $extra"

# First -S wins: the app's res overrides the libraries'; --auto-add-overlay lets
# each -S add new resources instead of only overriding the ones after it.
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" \
  --extra-packages "$extra" \
  -F "$OUT/resources.ap_"
