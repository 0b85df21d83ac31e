#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator's window (240x320), with the billing stand-in beside it.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp target/game-1.0.jar billing.BillingServer &
billing=$!
trap 'kill $billing' EXIT
java -cp "$(cat target/classpath.txt):target/game-1.0.jar" org.microemu.app.Main --resizableDevice 240 320 game.CMIDlet
