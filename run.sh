#!/usr/bin/env bash
# Starts the stand-in server (stubs/SuiteServer.java) and the app in the MicroEmulator window.
# The app's HTTP goes through the stand-in as its proxy, so nothing reaches the address in Settings.
set -e
cd "$(dirname "$0")"
PORT=${PORT:-8765}
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
java stubs/SuiteServer.java "$PORT" &
SERVER=$!
trap 'kill $SERVER' EXIT
until (echo > /dev/tcp/127.0.0.1/"$PORT") 2>/dev/null; do sleep 0.2; done
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "target/classes:$(cat target/cp.txt)" \
    org.microemu.app.Main --appclassloader system --propertiesjad src/main/jad/Berg.jad unnamed.Berg
