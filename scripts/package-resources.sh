#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes into target/classes, and links the app's and the libraries' resources with
# Debian's aapt into target/resources.ap_, which Robolectric loads. Writes the libraries' R classes
# to target/generated-sources/r; the app's R.java and androidx/fragment/R.java in src/ are kept.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
# Dependents before their dependencies, as aapt's overlay order wants.
order="material appcompat appcompat-resources viewpager2 recyclerview fragment activity
  coordinatorlayout cardview transition drawerlayout viewpager vectordrawable-animated vectordrawable
  loader customview cursoradapter viewbinding core lifecycle-viewmodel-savedstate lifecycle-livedata
  lifecycle-livedata-core lifecycle-service lifecycle-runtime-ktx lifecycle-runtime lifecycle-viewmodel
  savedstate core-runtime versionedparcelable interpolator tracing annotation-experimental"
mkdir -p "$target/classes" "$target/generated-sources/r"
res=(-S "$base/src/main/res")
packages=()
for name in $order; do
  dir="$target/aar/$name"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -qo "$target/aars/$name.aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  if [ -d "$dir/res" ]; then
    # aapt 1 rejects <id name="x"/> in values files.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
monitor="$target/test-aars/monitor"
mkdir -p "$monitor" && unzip -qo "$target/test-aars/monitor.aar" -d "$monitor"

rm -rf "$target/generated-sources/r"/*
aapt package -f -m --auto-add-overlay --min-sdk-version 26 --target-sdk-version 34 \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
rm -f "$target/generated-sources/r/ru/belsavo/app/R.java" "$target/generated-sources/r/androidx/fragment/R.java"
