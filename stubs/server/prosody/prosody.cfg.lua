-- XMPP server of the app's chat (stands in for the app's own chat server): Debian's prosody, loopback only.
-- Data, pid and log go to target/prosody of the checkout; stubs/server/prosody/start.sh starts it.
local here = debug.getinfo(1, "S").source:match("^@(.*)/[^/]*$") or "."
local data = here .. "/../../../target/prosody"

-- The tests and the start command may run as root (CI containers): no user to switch to there.
run_as_root = true
data_path = data
certificates = data
pidfile = data .. "/prosody.pid"
log = { info = data .. "/prosody.log" }
plugin_paths = { here }

interfaces = { "127.0.0.1" }
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "disco", "ping", "posix", "chat_ack" }
modules_disabled = { "s2s", "s2s_auth_certs" }

c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"

VirtualHost "chatserver.example"
