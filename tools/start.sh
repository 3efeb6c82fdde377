#!/usr/bin/env bash
# Starts the program: the stand-in servers (stubs/server), then the launcher activity cyMain under
# Robolectric, printing what each screen shows. Options go on as -D settings, e.g.
#   bash tools/start.sh -Dstart.org=demo -Dstart.user=anna -Dstart.password=Secret1!
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -ntp -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false \
    -Dsurefire.useFile=false -DredirectTestOutputToFile=false "$@" 2>&1 | grep -v '^\[INFO\]'
