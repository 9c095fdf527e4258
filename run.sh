#!/usr/bin/env bash
# Runs one operation of one form on a data file through the platform stand-in's host runner:
#   ./run.sh FORM OPERATION DATA.json [ID...]
#   ./run.sh import FORM ROWS.json
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
mvn -q -B -Dstyle.color=never -f "$here/pom.xml" compile dependency:build-classpath -Dmdep.outputFile="$here/target/classpath.txt" >&2
exec java -cp "$here/target/classes:$(cat "$here/target/classpath.txt")" kd.bos.host.Runner "$@"
