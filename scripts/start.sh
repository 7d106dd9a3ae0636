#!/usr/bin/env bash
# Starts the channel server with the current directory as its working directory: the repository
# root, or a folder holding copies of its config/, lang/ and src/DB/mysqlSchema.
# MariaDB is started first; SIGTERM or Ctrl-C stops the server and its stand-ins.
set -u
repo=$(cd "$(dirname "$0")/.." && pwd)
bash "$repo/scripts/mariadb.sh" || exit 1
[ -f "$repo/target/classpath.txt" ] || (cd "$repo" && mvn -q -DskipTests compile) || exit 1
java -cp "$repo/target/classes:$(cat "$repo/target/classpath.txt")" channelserver.NIOServer &
server=$!
trap 'kill -TERM $server 2>/dev/null' TERM INT
wait $server
wait $server
status=$?
kill $(jobs -p) 2>/dev/null
exit $status
