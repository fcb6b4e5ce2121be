#!/usr/bin/env bash
# Builds with Maven. Many AndroidX POMs name an AAR without its type, so Maven asks for a jar that
# is not there: fetch that AAR and put it where the jar would be, until every dependency resolves.
set -e
repo=~/.m2/repository
while ! out=$(mvn -q -B dependency:resolve 2>&1); do
  missing=$(grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[^ ,:]+' <<<"$out" | grep -v '^com.renterel:' | sort -u)
  [ -n "$missing" ] || { echo "$out"; exit 1; }
  for a in $missing; do
    IFS=: read -r g n _ v <<<"$a"
    mvn -q -B dependency:get -Dtransitive=false -Dartifact="$g:$n:$v:aar"
    cp "$repo/${g//.//}/$n/$v/$n-$v.aar" "$repo/${g//.//}/$n/$v/$n-$v.jar"
  done
done
exec mvn -B "$@"
