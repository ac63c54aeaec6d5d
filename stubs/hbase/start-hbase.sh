#!/usr/bin/env bash
# Launcher of the real HBase in standalone mode, for tests and local runs; not part of norbeza-core.
# Usage: bash stubs/hbase/start-hbase.sh [stop]
# Starts master + region server + ZooKeeper (localhost:2181) in one JVM, data in /tmp/norbeza-hbase,
# log in stubs/hbase/target/hbase.log, pid in stubs/hbase/target/hbase.pid.
set -e
DIR="$(cd "$(dirname "$0")" && pwd)"
PID="$DIR/target/hbase.pid"
LOG="$DIR/target/hbase.log"

if [ "$1" = "stop" ]; then
	[ -f "$PID" ] || { echo "HBase not running"; exit 0; }
	P=$(cat "$PID")
	kill "$P" 2>/dev/null || true
	while kill -0 "$P" 2>/dev/null; do sleep 1; done
	rm -f "$PID"
	echo "HBase stopped"
	exit 0
fi

if [ -f "$PID" ] && kill -0 "$(cat "$PID")" 2>/dev/null; then
	echo "HBase already running (pid $(cat "$PID"))"
	exit 0
fi
[ -d "$DIR/target/lib" ] || mvn -B -q -f "$DIR/pom.xml" package
java -Xms256m -Xmx1g --add-opens java.base/java.nio=ALL-UNNAMED \
	-cp "$DIR:$DIR/target/lib/*" org.apache.hadoop.hbase.master.HMaster start > "$LOG" 2>&1 &
echo $! > "$PID"
for i in $(seq 180); do
	if grep -q "Master has completed initialization" "$LOG"; then
		echo "HBase up on ZooKeeper localhost:2181 after ${i}s (pid $(cat "$PID"), log $LOG)"
		exit 0
	fi
	kill -0 "$(cat "$PID")" 2>/dev/null || { echo "HBase died, see $LOG"; rm -f "$PID"; exit 1; }
	sleep 1
done
echo "HBase not up after 180s, see $LOG"
exit 1
