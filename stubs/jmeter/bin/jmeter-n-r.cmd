#!/bin/sh
# Stand-in for JMeter's Windows script of the same name, which JMeter ships only as a batch file:
# runs the test plan $1 in non-GUI mode on the remote servers of user.properties, and writes the
# results (.jtl) and the log (.log) beside it.
cd "$(dirname "$0")" || exit 1
exec java -jar ApacheJMeter.jar -n -t "$1" -l "${1%.jmx}.jtl" -j "${1%.jmx}.log" -r
