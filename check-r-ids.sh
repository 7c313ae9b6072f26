#!/usr/bin/env bash
# Fails when an id that aapt gave a resource differs from the one the first commit's R.java holds.
set -eu
gen=$1
while read -r kind type name value; do
  [ "$kind" = int ] && echo "$type.$name $((value))"
done < "$gen/R.txt" | sort > "$gen/aapt-ids.txt"
awk '/ class [a-z]+ /{ for (i = 1; i <= NF; i++) if ($i == "class") c = $(i + 1) }
     / int [A-Za-z0-9_]+ = [0-9]+;/{ for (i = 1; i <= NF; i++) if ($i == "int") { v = $(i + 3); sub(/;/, "", v); print c "." $(i + 1) " " v } }' \
  src/main/java/com/brivirel/calculator/gp/R.java | sort > "$gen/r-ids.txt"
[ -s "$gen/aapt-ids.txt" ] || { echo "aapt wrote no ids"; exit 1; }
differ=$(comm -23 "$gen/aapt-ids.txt" "$gen/r-ids.txt")
[ -z "$differ" ] || { echo "ids that differ from R.java:"; echo "$differ"; exit 1; }
echo "R.java ids: $(wc -l < "$gen/aapt-ids.txt") resources agree"
