#!/usr/bin/env bash
# Builds stubs/ and the MIDlet suite, starts the replacement server (its log: target/server.log)
# and opens the suite in MicroEmulator's window with the phone's HTTP going through the server
# (https too: the phone trusts the certificate the server makes at start, target/stubs.p12);
# the server stops when MicroEmulator closes. Where there is no display: xvfb-run -a ./start.sh
# Settings, from the environment:
#   GPS_POSITION    "lat,lon[,alt[,accuracy]]" (default 47.3769,8.5417,408,10; empty: no fix)
#   GPS_FILE        a file of such lines, one played per GPS update (used when GPS_POSITION is empty or unset)
#   GPS_SATELLITES  satellites in view (default 8)
#   SMS_FILE        where sent text messages are appended (default target/sms.txt)
set -e
cd "$(dirname "$0")"
mvn -q -f stubs/pom.xml package
mvn -q package -DskipTests
mvn -q dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile=target/classpath.txt
cp=$(cat target/classpath.txt)
[ -n "$GPS_FILE" ] || : "${GPS_POSITION=47.3769,8.5417,408,10}"

java -Dstubs.keystore=target/stubs.p12 -cp stubs/target/stubs.jar stubs.Server > target/server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
trap exit INT TERM
until port=$(sed -n 's/^stubs server on port //p' target/server.log) && [ -n "$port" ]; do
    kill -0 $server  # ends the script if the server could not start
    sleep 0.2
done
# stubs.jar first: its MMAPI Manager (with the camera) replaces MicroEmulator's.
java -cp "stubs/target/stubs.jar:$cp" \
    -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -Dhttp.nonProxyHosts= \
    -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort="$port" \
    -Djavax.net.ssl.trustStore=target/stubs.p12 -Djavax.net.ssl.trustStorePassword=stubs-tls \
    -Djavax.net.ssl.trustStoreType=PKCS12 \
    -Dgps.position="$GPS_POSITION" -Dgps.file="$GPS_FILE" -Dgps.satellites="${GPS_SATELLITES-8}" \
    -Dsms.file="${SMS_FILE-target/sms.txt}" \
    stubs.Start target/suite.jad
