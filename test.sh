#!/bin/sh
# Builds the app and runs its tests (extra arguments go to Maven, e.g. -Dtest=AppStartExample).
# Dependencies are fetched first; the tests then run offline in a network namespace of their own
# that has only loopback, so nothing they start can reach beyond this machine.
set -e
cd "$(dirname "$0")"
mvn -B -q test -DskipTests
exec unshare -n sh -c 'ip link set lo up && mvn -B -o test "$@"' sh "$@"
