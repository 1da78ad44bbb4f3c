# Unpacks the AARs in target/aar onto the class path, then makes R and target/rhizome.apk with aapt.
set -e
cd target
mkdir -p aar-x gen classes test-classes
res=() pkgs=()
for aar in aar/*.aar; do
  d=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=classes; case "$d" in *androidx.test*) out=test-classes;; esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out"; fi
  mkdir -p "$d/res"
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J gen -F rhizome.apk
javac -nowarn -d classes $(find gen -name R.java)
