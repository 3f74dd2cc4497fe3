#!/usr/bin/env bash
# Starts Tellenex on the stand-ins in ./run (see README, "Start"); builds first when sources changed.
# Options: --run DIR, --player NAME, --password PASSWORD, --operator true|false, --update-server DIR, --update-port N. Lines on standard input are typed by the player.
set -euo pipefail
cd "$(dirname "$0")"
JAVA_HOME="$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)"
export JAVA_HOME
classpath=target/run-classpath.txt
if [ ! -f "$classpath" ] || [ -n "$(find pom.xml src/main stubs -newer "$classpath" -print -quit)" ]; then
    mvn -B -q process-classes dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile="$classpath" </dev/null >&2
fi
exec "$JAVA_HOME/bin/java" -Dorg.slf4j.simpleLogger.logFile=System.out \
    -cp "target/classes:$(cat "$classpath")" net.fabricmc.loader.impl.game.GameHost "$@"
