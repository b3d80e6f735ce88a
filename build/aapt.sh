#!/usr/bin/env bash
# Builds target/resources.ap_ (or the build folder given as $1) (the resource apk Robolectric loads) from src/main/res with Debian's aapt.
# Every resource present keeps the id that the committed me.ixvera.shanyu.R gives it: this writes
# public.xml for them, and ids.xml declaring each R.id, into <build folder>/generated-res. aapt's own R is not used.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
mkdir -p "$T"
R=src/main/java/me/ixvera/shanyu/R.java
RES=src/main/res
GEN=$T/generated-res/values
mkdir -p "$GEN"

# type/name=0xid for every entry of R.java
awk '/public static final class /{c=$5} /public static final int [A-Za-z0-9_]+=0x/{split($5,a,"=");sub(";","",a[2]);print c"/"a[1]"="a[2]}' "$R" > $T/r-ids.txt

{
  # files: res/<type>[-qualifiers]/<name>.<ext>
  find "$RES" -mindepth 2 -maxdepth 2 -type f ! -path "*/values*" | sed -E 's|.*/([a-z]+)(-[^/]*)?/([^/.]+)(\.9)?\.[a-z]+$|\1/\3|'
  # values: <string name=..>, <style name=..>, <string-array ..> and so on
  cat "$RES"/values*/*.xml 2>/dev/null | grep -oE '<(string|color|dimen|style|string-array|integer-array|array|attr|declare-styleable|bool|integer|plurals|drawable)[^>]*name="[^"]+"' \
    | sed -E 's/^<([a-z-]+)[^>]*name="([^"]+)"/\1 \2/' | while read -r type name; do
        case "$type" in string-array|integer-array) type=array;; declare-styleable) continue;; esac
        echo "$type/$name"
      done
} | sort -u > $T/r-present.txt

{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  while read -r entry; do
    type=${entry%%/*}; name=${entry#*/}
    id=$(grep -m1 "^$type/${name//./_}=" $T/r-ids.txt | cut -d= -f2 || true)
    if [ -n "$id" ]; then echo "  <public type=\"$type\" name=\"$name\" id=\"$id\"/>"; fi
  done < $T/r-present.txt
  grep '^id/' $T/r-ids.txt | while IFS== read -r entry id; do
    echo "  <public type=\"id\" name=\"${entry#id/}\" id=\"$id\"/>"
  done
  echo '</resources>'
} > "$GEN/public.xml"

{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  grep '^id/' $T/r-ids.txt | cut -d= -f1 | sed -E 's|id/(.*)|  <item type="id" name="\1"/>|'
  echo '</resources>'
} > "$GEN/ids.xml"

aapt package -f -M src/main/AndroidManifest.xml -S "$RES" -S $T/generated-res --auto-add-overlay \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
