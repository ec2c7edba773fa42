#!/usr/bin/env bash
# Builds the suite and starts the game in MicroEmulator, with the game server's stand-in on this machine.
# The device is a 240x320 screen; extra arguments go to MicroEmulator (for example --rms memory).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp target/classes GameServer 1337 stubs/server/locations.xml &
server=$!
trap 'kill $server 2>/dev/null' EXIT
java -Djdk.net.hosts.file=stubs/hosts \
  -Dmicroedition.location.version=1.0 -Dcom.nokia.mid.imei=35-209900-176148-1-23 \
  -Dlocation.latitude=59.3380 -Dlocation.longitude=18.0750 -Dlocation.accuracy=10 \
  -cp "target/game.jar:$(cat target/classpath.txt)" org.microemu.app.Main \
  --usesystemclassloader --resizableDevice 240 320 GameMidlet --propertiesjad target/game.jad "$@"
