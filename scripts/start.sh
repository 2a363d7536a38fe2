#!/bin/bash
# Starts the app as one device: MainActivity under Robolectric (its own storage), named NAME, for
# SECONDS seconds, printing the screen's texts whenever they change. Without NETNS it runs in a
# network namespace of its own (scripts/netns.sh); with NETNS, in that existing namespace.
# Usage: scripts/start.sh NAME [SECONDS] [NETNS]   (after scripts/test.sh or `mvn test-compile`)
set -euo pipefail
cd "$(dirname "$0")/.."
NAME=$1; SECONDS_=${2:-60}; NS=${3:-}
[ -d target/test-classes/com/belrilin/lansender ] || mvn -B -q test-compile
CMD=(mvn -B -q -o surefire:test -Dtest=StartDevice -Dlansender.name="$NAME" -Dlansender.seconds="$SECONDS_"
     -DtrimStackTrace=false -Dsurefire.failIfNoSpecifiedTests=false "${@:4}")
if [ -n "$NS" ]; then ip netns exec "$NS" "${CMD[@]}"; else bash scripts/netns.sh "${CMD[@]}"; fi
