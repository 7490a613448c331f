#!/usr/bin/env bash
# Builds the MIDlet suite and starts it in MicroEmulator's window (where there is no display:
# xvfb-run ./start.sh).
set -e
cd "$(dirname "$0")"
mvn -q -f stubs/pom.xml package
mvn -q package -DskipTests
cp=$(mvn -q dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile=/dev/stdout)
# stubs.jar first: its MMAPI Manager (with the camera) replaces MicroEmulator's.
exec java -cp "stubs/target/stubs.jar:$cp" org.microemu.app.Main target/suite.jad
