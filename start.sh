#!/usr/bin/env bash
# The start: builds the mod with its stand-ins and boots it in the stand-in host, as a dedicated
# server (or with --client, a client with its integrated server); then reads commands from stdin.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt >&2
exec java -Djava.system.class.loader=host.launch.HostClassLoader -cp "target/classes:$(cat target/cp.txt)" host.Main "$@"
