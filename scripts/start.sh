#!/usr/bin/env bash
# The start: runs the stand-in target (stubs/target) on this machine and the app under
# Robolectric (StartLauncher), which connects to it through the connect dialog as a user would
# and prints what the main screen shows. Usage: scripts/start.sh [host[:port]] (127.0.0.1:5555).
set -euo pipefail
cd "$(dirname "$0")/.."
addr="${1:-127.0.0.1}"
host="${addr%%:*}"
port=5555
[[ "$addr" == *:* ]] && port="${addr##*:}"
java stubs/target/standin/StandInAdbd.java "$port" &
standin=$!
trap 'kill $standin 2>/dev/null' EXIT
mvn -B -q test -Dtest=StartLauncher -Dtarget="$host:$port" -Dsurefire.failIfNoSpecifiedTests=false
