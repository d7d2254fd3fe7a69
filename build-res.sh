# Unpacks the support library's AARs into the class folders and makes R and the resource package
# (target/app.ap_, with the assets) with Debian's aapt, in one run so that both R classes agree.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
unpack() { # AAR CLASSES_DIR
	local d=${1%.aar} j
	rm -rf "$d" && unzip -qo "$1" -d "$d"
	for j in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$j" -d "$2"; done
}
mkdir -p target/classes target/test-classes target/generated-sources/r
for a in target/aar-test/*.aar; do unpack "$a" target/test-classes; done
res=() pkgs=(com.priterex.booklib)
for a in target/aar/*.aar; do
	unpack "$a" target/classes
	d=${a%.aar}
	if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then res+=(-S "$d/res"); fi
	if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
	-J target/generated-sources/r -F target/app.ap_
