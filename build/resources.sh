#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX AARs, links their resources
# with the app's own through Debian's aapt, writes R and the resource-id holder classes, and the
# test_config.properties through which Robolectric finds the linked resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
GEN=$T/generated-sources/r
rm -rf "$T/aar" "$GEN"
mkdir -p "$T/aar" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
unpack() { # aar, folder its classes go to
  local name d
  name=$(basename "$1" .aar); d=$T/aar/$name
  mkdir -p "$d"; unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*'
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
}
RES=(); PKGS=(app app.chess com.calvelix.chess)
for a in "$T"/aars/*.aar; do [ -e "$a" ] && unpack "$a" "$T/classes"; done
for a in "$T"/test-aars/*.aar; do [ -e "$a" ] && unpack "$a" "$T/test-classes"; done
extra=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) \
  -I /usr/share/android-framework-res/framework-res.apk -J "$GEN" -F "$T/resources.ap_"
# Resource-id holders: classes that are R (or some of its parts) under other names.
R=$GEN/com/calvelix/chess/free/R.java
holder() { # package class parts...
  local pkg=$1 cls=$2; shift 2
  mkdir -p "$GEN/${pkg//.//}"
  awk -v pkg="$pkg" -v cls="$cls" -v parts=" $* " '
    BEGIN { print "package " pkg ";\n\n/** Generated from R by build/resources.sh. */\npublic final class " cls " {" }
    /public static final class/ { part = $5; next }
    index(parts, " " part " ") && /public static final/ { buf = ""; take = 1 }
    take { buf = buf $0 "\n"; if (/;/) { take = 0; split(buf, w, /[ =]+/);
      name = w[6]; if (!(name in seen)) { seen[name] = 1; printf "%s", buf } } }
    END { print "}" }' "$R" > "$GEN/${pkg//.//}/$cls.java"
}
holder app.chess StringIds string
holder app.chess Rid string
holder app.chess ViewIds id
holder app.chess LayoutIds layout
holder app.chess DrawableIds drawable
holder app.chess MenuIds menu
holder app.chess RawIds raw
holder app.chess EndgameType drawable raw
holder app.chess DefaultStyles style attr
holder app.chess StyleableAttrs styleable
holder app.res ShaderResources raw
holder chess XmlIds xml
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.calvelix.chess.free
PROPS
