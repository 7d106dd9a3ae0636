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
# The com0com stand-ins: socat pty pairs COM<s>/COM<s+1> and COM<s+2>/COM<s+3> (s: line 5 of
# config/ipport.ini, else 16) with carrier detect (stubs/ptycarrier.c), and setupc.exe on PATH.
first=$(sed -n 5p config/ipport.ini | tr -d '\r[:space:]')
first=${first:-16}
for n in $first $((first + 2)); do
  rm -f "COM$n" "COM$((n + 1))"
  socat "pty,link=$PWD/COM$n,raw,echo=0" "pty,link=$PWD/COM$((n + 1)),raw,echo=0" &
  serial="$serial:COM$n:COM$((n + 1))"
done
bin="$repo/target/stubs"
mkdir -p "$bin"
[ "$bin/ptycarrier.so" -nt "$repo/stubs/ptycarrier.c" ] || gcc -shared -fPIC -o "$bin/ptycarrier.so" "$repo/stubs/ptycarrier.c" -ldl || exit 1
ln -sf "$repo/stubs/setupc.sh" "$bin/com0com64\\setupc.exe"
ln -sf "$repo/stubs/setupc.sh" "$bin/com0com32\\setupc.exe"
for _ in $(seq 50); do [ -e "COM$((first + 3))" ] && break; sleep 0.1; done
PATH="$bin:$PATH" LD_PRELOAD="$bin/ptycarrier.so" \
java -Dgnu.io.rxtx.SerialPorts="${serial#:}" -cp "$repo/target/classes:$(cat "$repo/target/classpath.txt")" channelserver.NIOServer &
server=$!
trap 'kill -TERM $server 2>/dev/null' TERM INT
wait $server
wait $server
status=$?
kill $(jobs -p) 2>/dev/null
exit $status
