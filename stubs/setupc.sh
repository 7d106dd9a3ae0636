#!/usr/bin/env bash
# Stand-in for com0com's `setupc.exe list`: prints, in com0com's format, the virtual COM pairs that
# are running at this moment, that is the socat pty pairs linked as COM<n> in the working directory.
# The start command puts it on PATH as com0com64\setupc.exe and com0com32\setupc.exe.
i=0
ps -eo args | grep "^socat pty,link=$PWD/COM[0-9]*,raw,echo=0 pty,link=$PWD/COM" | while read -r _ a b; do
  a=${a#pty,link=$PWD/}; b=${b#pty,link=$PWD/}
  echo "       CNCA$i PortName=${a%%,*},EmuBR=no"
  echo "       CNCB$i PortName=${b%%,*},EmuBR=no"
  i=$((i + 1))
done
