#!/usr/bin/env bash
# Opens the MIDlet suite (target/weather.jar, built when needed) in MicroEmulator's window.
set -e
cd "$(dirname "$0")"
if [ ! -f target/weather.jar ] || [ -n "$(find pom.xml src/main -newer target/weather.jar)" ]; then
    mvn -q package -DskipTests
fi
[ -f target/phone.cp ] || mvn -q dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile=target/phone.cp
java -cp "$(cat target/phone.cp)" org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem target/weather.jar
