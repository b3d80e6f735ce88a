#!/usr/bin/env bash
# Starts the XMPP stand-in (Debian's prosody with prosody.cfg.lua beside this script) in the background,
# unless something already listens on 127.0.0.1:5222; returns once it listens. Data and log: target/prosody.
here=$(cd "$(dirname "$0")" && pwd)
data="$here/../../../target/prosody"
listening() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
listening && exit 0
command -v prosody >/dev/null || { echo "prosody is not installed (apt-get install prosody)" >&2; exit 1; }
mkdir -p "$data"
setsid prosody --config "$here/prosody.cfg.lua" -F </dev/null >>"$data/console.log" 2>&1 &
for _ in $(seq 1 100); do
  listening && exit 0
  sleep 0.1
done
echo "prosody did not come up on 127.0.0.1:5222; see $data" >&2
exit 1
