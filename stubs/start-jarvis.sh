#!/usr/bin/env bash
# STAND-IN start: runs the local AI + speech stand-in (jarvis_stub_server.py), then Jarvis under
# Robolectric (host/JarvisHost.kt). Each argument is one user turn: a typed command, or "say:..." spoken.
set -euo pipefail
cd "$(dirname "$0")/.."
port="${JARVIS_STUB_PORT:-8765}"
python3 stubs/jarvis_stub_server.py "$port" &
stub=$!
trap 'kill $stub' EXIT
mkdir -p target
printf '%s\n' "$@" > target/jarvis-turns.txt
mvn -q -B test -Dtest=JarvisHost -Dsurefire.failIfNoSpecifiedTests=false \
    -Djarvis.aiUrl="http://127.0.0.1:$port/v1" \
    -Djarvis.speechUrl="http://127.0.0.1:$port/v1" -Djarvis.speechKey=local
