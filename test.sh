#!/bin/sh
# Builds the app and runs its tests (extra arguments go to Maven, e.g. -Dtest=AppStartExample).
# Dependencies are fetched first; the tests then run offline in a network namespace of their own
# that has only loopback, so nothing they start can reach beyond this machine. Loopback also gets
# 192.0.2.1 (a documentation address): the LAN tests' manager peer, which must not look like the phone.
set -e
cd "$(dirname "$0")"
mvn -B -q test -DskipTests
exec unshare -n sh -c 'ip link set lo up && ip addr add 192.0.2.1/32 dev lo && mvn -B -o test "$@"' sh "$@"
