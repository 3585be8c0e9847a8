#!/usr/bin/env bash
# Opens the MIDlet suite (target/weather.jar, built when needed) in MicroEmulator's window. The forecast
# and town lookup stand-in (stubs/ForecastServer.java) runs beside it as the phone's HTTP proxy and stops
# when the window closes.
set -e
cd "$(dirname "$0")"
if [ ! -f target/weather.jar ] || [ -n "$(find pom.xml src/main -newer target/weather.jar)" ]; then
    mvn -q package -DskipTests
fi
[ -f target/phone.cp ] || mvn -q dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile=target/phone.cp
java stubs/ForecastServer.java 0 > target/stub.log 2>&1 &
stub=$!
trap 'kill $stub' EXIT
until port=$(sed -n 's/.*listening on 127.0.0.1://p' target/stub.log) && [ -n "$port" ]; do
    kill -0 $stub || { cat target/stub.log; exit 1; }
    sleep 0.2
done
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "$(cat target/phone.cp)" \
    org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem target/weather.jar
