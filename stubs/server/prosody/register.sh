#!/usr/bin/env bash
# register.sh <user> <password>: creates (or overwrites) the account <user>@chatserver.example on the XMPP stand-in.
[ $# -eq 2 ] || { echo "usage: $0 <user> <password>" >&2; exit 2; }
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$here/../../../target/prosody"
exec prosodyctl --config "$here/prosody.cfg.lua" register "$1" chatserver.example "$2"
