#!/bin/bash
# Runs a command inside a network namespace of its own, whose only non-loopback interface is one end
# of a veth pair (10.53.17.1/24, with a broadcast address); the other end sits in a second namespace
# (10.53.17.2/24), so nothing the command sends reaches the machine's own interfaces. Both namespaces
# are removed afterwards. Usage: scripts/netns.sh COMMAND [ARG...]   (needs root and iproute2)
set -euo pipefail
NS=lsn$$; PEER=lsp$$
cleanup() { ip netns del "$NS" 2>/dev/null || true; ip netns del "$PEER" 2>/dev/null || true; }
trap cleanup EXIT
ip netns add "$NS"; ip netns add "$PEER"
ip link add "v$NS" netns "$NS" type veth peer name "v$PEER" netns "$PEER"
ip -n "$NS" addr add 10.53.17.1/24 brd + dev "v$NS"
ip -n "$PEER" addr add 10.53.17.2/24 brd + dev "v$PEER"
for n in "$NS" "$PEER"; do ip -n "$n" link set lo up; done
ip -n "$NS" link set "v$NS" up multicast on; ip -n "$PEER" link set "v$PEER" up multicast on
ip -n "$NS" route add 224.0.0.0/4 dev "v$NS"
ip netns exec "$NS" "$@"
