#!/usr/bin/env bash
# Starts the XMPP stand-in (Debian's prosody with prosody.cfg.lua beside this script) in the background,
# unless it already listens on 127.0.0.1:5222; returns once it listens. Data and log: target/prosody.
here=$(cd "$(dirname "$0")" && pwd)
data="$here/../../../target/prosody"
listening() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
# Ours serves chatserver.example with plain sign-in (Debian's own prosody service would not).
ours() {
  (exec 3<>/dev/tcp/127.0.0.1/5222 &&
   printf "<?xml version='1.0'?><stream:stream to='chatserver.example' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>" >&3 &&
   timeout 1 cat <&3) 2>/dev/null | grep -q '<mechanism>PLAIN</mechanism>'
}
if listening; then
  ours && exit 0
  echo "another server listens on 127.0.0.1:5222 (Debian's prosody service? stop it: service prosody stop)" >&2
  exit 1
fi
command -v prosody >/dev/null || { echo "prosody is not installed (apt-get install prosody)" >&2; exit 1; }
mkdir -p "$data"
setsid prosody --config "$here/prosody.cfg.lua" -F </dev/null >>"$data/console.log" 2>&1 &
for _ in $(seq 1 100); do
  listening && exit 0
  sleep 0.1
done
echo "prosody did not come up on 127.0.0.1:5222; see $data" >&2
exit 1
