#!/usr/bin/env bash
# Device stand-in: starts the game on it, reading commands from standard input (see README).
# Arguments are passed to java, e.g. -Dlineup.redis.port=6380.
set -e
cd "$(dirname "$0")/../.."
mvn -q test-compile dependency:build-classpath -Dmdep.includeScope=test \
	-Dmdep.outputFile=target/device.classpath </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
	-Dlineup.facebook.graph=stubs/facebook/graph.json "$@" \
	-cp "target/test-classes:target/classes:$(cat target/device.classpath):target/aar/classes.jar" \
	org.junit.runner.JUnitCore com.lordalin.lineup.device.DeviceProgram
