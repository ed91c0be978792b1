#!/usr/bin/env bash
# The app's start: builds, runs the stub server on loopback, then AppStart, the Robolectric runner
# that launches SplashActivity and follows the app, with every server URL pointed at the stub.
# Screens: target/screens/*.png; the stub server's log: target/stub-server.log.
set -euo pipefail
cd "$(dirname "$0")"
port=${STUB_PORT:-8090}
base=http://127.0.0.1:$port

mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp "target/classes:$(cat target/classpath.txt)" stubserver.StubServer "$port" stubs/data > target/stub-server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
until grep -q "Stub server at" target/stub-server.log; do sleep 0.2; done

rm -rf target/screens
mvn -q surefire:test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
    -Dchannelone.api.url=$base/json-api/ -Dchannelone.stream.api.url=$base/ \
    -Dadmodule.lpdid.url="$base/getid?t=xml" -Dchannelone.tracker.url=$base/vod2/ \
    -Dchannelone.push.url=$base
