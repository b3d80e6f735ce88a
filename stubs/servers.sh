#!/usr/bin/env bash
# Starts the stand-in servers the tests and the start command need, unless they already run, and returns once they answer:
# the XMPP stand-in (stubs/server/prosody/start.sh) and the API stand-in (stubs/server/api/ApiServer.java) on
# 127.0.0.1:<port> (default 18080) with its data folder target/api-data and its log target/api-data/server.log.
set -u
cd "$(dirname "$0")/.."
port=${1:-18080}
data="$PWD/target/api-data"
if [ -f stubs/server/prosody/start.sh ]; then
  bash stubs/server/prosody/start.sh || exit 1
fi
answers() { (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; }
answers && exit 0
mkdir -p "$data"
java=java
[ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/java" ] && java="$JAVA_HOME/bin/java"
setsid "$java" -Djava.awt.headless=true stubs/server/api/ApiServer.java "$port" "$data" </dev/null >>"$data/server.log" 2>&1 &
pid=$!
for _ in $(seq 1 300); do
  answers && { echo "API stand-in on 127.0.0.1:$port, data folder $data"; exit 0; }
  kill -0 "$pid" 2>/dev/null || break
  sleep 0.1
done
echo "the API stand-in did not come up on 127.0.0.1:$port; see $data/server.log" >&2
exit 1
