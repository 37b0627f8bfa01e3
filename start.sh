#!/bin/sh
# Builds TV Control, starts the listings stand-in (stubs/ListingServer.java) on this machine and
# the app in MicroEmulator's window, its web requests sent to the stand-in.
# Usage: ./start.sh [newest app version the stand-in announces, default 0.2]
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests compile
java -cp target/classes ListingServer 8090 stubs/listings "${1:-0.2}" &
trap 'kill $!' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8090 -Duser.timezone=UTC \
    -cp "$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar:target/classes" \
    org.microemu.app.Main TVControl
