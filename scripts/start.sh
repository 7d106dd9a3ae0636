#!/usr/bin/env bash
# Starts the channel server with the current directory as its working directory: the repository
# root, or a folder holding copies of its config/, lang/ and src/DB/mysqlSchema.
# MariaDB is started first; SIGTERM or Ctrl-C stops the server and its stand-ins.
set -u
repo=$(cd "$(dirname "$0")/.." && pwd)
bash "$repo/scripts/mariadb.sh" || exit 1
[ -f "$repo/target/classpath.txt" ] || (cd "$repo" && mvn -q -DskipTests compile) || exit 1
# The GSM modem stand-in (stubs/modem.sh) on the port named by line 9 of config/ports.ini.
modem=$(sed -n 9p config/ports.ini | tr -d '\r[:space:]')
serial=$modem
if [ -n "$modem" ]; then
  rm -f "$modem"
  bash "$repo/stubs/modem.sh" "$modem" &
  for _ in $(seq 50); do [ -e "$modem" ] && break; sleep 0.1; done
fi
java -Dgnu.io.rxtx.SerialPorts="$serial" -cp "$repo/target/classes:$(cat "$repo/target/classpath.txt")" channelserver.NIOServer &
server=$!
trap 'kill -TERM $server 2>/dev/null' TERM INT
wait $server
wait $server
status=$?
kill $(jobs -p) 2>/dev/null
exit $status
