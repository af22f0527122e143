#!/usr/bin/env bash
# The start: builds, runs the stand-in API server (stubs/server) as its own process on a free
# loopback port, launches the app under Robolectric against it (AppStart), writes
# target/screen.png and prints the texts on screen, then stops the server.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -Dstyle.color=never test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
log=target/stub.log
java -Djava.awt.headless=true -Dstub.keystore=target/test-keystore.p12 -Dstub.storepass=changeit \
  -cp "target/test-classes:$(cat target/cp.txt)" apistub.ApiStub 0 > "$log" 2>&1 &
stub=$!
trap 'kill $stub 2>/dev/null' EXIT
for _ in $(seq 100); do grep -q "listening on port" "$log" && break; sleep 0.1; done
port=$(sed -n 's/.*listening on port \([0-9]*\).*/\1/p' "$log")
mvn -q -B -Dstyle.color=never surefire:test -Dtest=AppStart -Dvk.api="https://localhost:$port" 2>&1 \
  | sed 's/\x1b\[[0-9;]*m//g' | grep -v "^\[Robolectric\]\|^Invalid ID"
