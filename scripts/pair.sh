#!/bin/bash
# Starts two devices, NAME1 and NAME2, in two network namespaces joined by a veth pair
# (10.53.17.1 and 10.53.17.2), for SECONDS seconds; each should list the other under Devices.
# Usage: scripts/pair.sh NAME1 NAME2 [SECONDS]
set -euo pipefail
cd "$(dirname "$0")/.."
A=lsa$$; B=lsb$$
cleanup() { ip netns del "$A" 2>/dev/null || true; ip netns del "$B" 2>/dev/null || true; }
trap cleanup EXIT
ip netns add "$A"; ip netns add "$B"
ip link add "v$A" netns "$A" type veth peer name "v$B" netns "$B"
ip -n "$A" addr add 10.53.17.1/24 brd + dev "v$A"; ip -n "$B" addr add 10.53.17.2/24 brd + dev "v$B"
for n in "$A" "$B"; do
  ip -n "$n" link set lo up; ip -n "$n" link set "v$n" up multicast on; ip -n "$n" route add 224.0.0.0/4 dev "v$n"
done
[ -d target/test-classes/com/belrilin/lansender ] || mvn -B -q test-compile
# separate working copies of Robolectric's output would clash in surefire reports: use two report dirs
bash scripts/start.sh "$1" "${3:-60}" "$A" -DreportsDirectory=target/start-a & PA=$!
bash scripts/start.sh "$2" "${3:-60}" "$B" & PB=$!
wait $PA $PB
