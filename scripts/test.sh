#!/bin/bash
# The README's test command: resolves and compiles everything (app, R classes, native library, tests)
# while the registry can be reached, then runs the whole suite offline inside a network namespace of
# its own (scripts/netns.sh), which is removed afterwards.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile
# resolves surefire's JUnit provider without running a test, so the run below can be offline
mvn -B -q surefire:test -Dtest=NoSuchTest -Dsurefire.failIfNoSpecifiedTests=false
bash scripts/netns.sh mvn -B -o surefire:test "$@"
