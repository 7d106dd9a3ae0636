#!/usr/bin/env bash
# Stand-in for the serial GSM modem, which this machine lacks: a socat pty pair whose one end is
# linked in the working directory as the port name given (ports.ini line 9), the other end driven
# by this script, which answers AT commands as a GSM modem does and appends each number dialled
# and each message sent to modem.log in the working directory.
# Usage: stubs/modem.sh PORTNAME
if [ "${1:-}" != --answer ]; then
  exec socat "pty,link=$PWD/$1,raw,echo=0" "EXEC:bash $0 --answer"
fi
# Most answers come in two bursts, the leading CR LF first, as from a modem that takes a moment.
reply() { printf '\r\n'; sleep 0.3; printf '%s\r\n' "$@"; }
sent=0
while IFS= read -r -d $'\r' cmd; do
  cmd=${cmd//[^[:print:]]/}
  case "$cmd" in
    '') ;;
    AT+IPR\?) reply "+IPR: 0" "" OK ;;
    AT+CMGS=*)
      printf '\r\n'; sleep 0.3; printf '> '
      IFS= read -r -d $'\x1a' body
      echo "SMS ${cmd#AT+CMGS=} ${body//[^[:print:]]/}" >> modem.log
      sent=$((sent + 1))
      reply "+CMGS: $sent" "" OK ;;
    ATD*)
      number=${cmd#ATD}
      echo "CALL ${number%;}" >> modem.log
      printf '\r\nOK\r\n' ;;
    ATH) printf '\r\nOK\r\n' ;;
    *) reply OK ;;
  esac
done
