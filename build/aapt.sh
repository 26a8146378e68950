#!/usr/bin/env bash
# Compiles src/main/res together with the res of every unpacked AAR using Debian's aapt (v1, API 29),
# writes R.java for the app and for every library package that has an R, the resources .ap_ and
# the test_config.properties that Robolectric reads.
# usage: aapt.sh BASEDIR AAR_DIR BUILD_DIR APP_PACKAGE FRAMEWORK_RES_APK
#   AAR_DIR/{main,test}/*.aar come from maven-dependency-plugin:copy-dependencies; each is unzipped
#   to AAR_DIR/{main,test}/NAME/ (the pom then unzips every NAME/classes.jar into target/(test-)classes).
set -euo pipefail
base=$1 aar_root=$2 build=$3 pkg=$4 framework=$5
aars=$aar_root/main
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found (the pom builds it from android-all 14)" >&2; exit 1; }

for aar in "$aar_root"/main/*.aar "$aar_root"/test/*.aar; do
  [ -f "$aar" ] || continue
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  if command -v unzip >/dev/null; then unzip -qo "$aar" -d "$dir"; else (cd "$dir" && jar xf "$aar"); fi
done

out=$build/android-res
gen=$build/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out/libs" "$gen"

args=(-S "$base/src/main/res")
extra=()
for lib in "$aars"/*/; do
  lib=${lib%/}
  name=${lib##*/}
  if [ -d "$lib/res" ] && [ -n "$(ls -A "$lib/res")" ]; then
    cp -r "$lib/res" "$out/libs/$name"
    # aapt v1 knows <item type="id" name="x"/> but not aapt2's short form <id name="x"/> (lifecycle, savedstate).
    find "$out/libs/$name" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    args+=(-S "$out/libs/$name")
  fi
  # Every library whose R.txt is not empty needs its own R class at run time.
  if [ -s "$lib/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)")
  fi
done
# The app's own packages whose R the code imports (weather/ uses a bare R).
extra+=(com.welrovan.smart.android.core com.welrovan.smart.android.news com.welrovan.smart.android.dytheme
        com.welrovan.smart.android.weather com.taboola.android)
extra_csv=$(IFS=:; echo "${extra[*]}")

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

# -S order = priority (leftmost wins): app first, then libraries (alphabetical).
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  "${args[@]}" "${assets[@]}" \
  -I "$framework" \
  -J "$gen" \
  --custom-package "$pkg" \
  ${extra_csv:+--extra-packages "$extra_csv"} \
  -F "$out/resources.ap_"

# The first commit holds these two R classes (ids pinned in res/values/public.xml): build its copies.
rm -rf "$gen/androidx/recyclerview" "$gen/androidx/lifecycle/runtime"

props=$build/test-classes/com/android/tools/test_config.properties
mkdir -p "${props%/*}"
cat > "$props" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
EOF
echo "aapt: R for $pkg and ${#extra[@]} library packages; $out/resources.ap_"
