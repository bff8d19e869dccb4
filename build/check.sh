#!/usr/bin/env bash
# Quick compile check without Maven (for work in progress): bash build/check.sh OUTDIR file.java ...
# Needs one `mvn -q generate-sources dependency:build-classpath -Dmdep.outputFile=target/cp.txt` before.
cd "$(dirname "$0")/.." || exit 2
out=$1; shift
mkdir -p "$out"
javac -nowarn -proc:none -encoding UTF-8 -d "$out" -cp "target/classes:$(cat target/cp.txt)" \
  -sourcepath src/main/java:stubs/java:target/generated-sources/r "$@" 2>&1 | grep -v '^Note:'
