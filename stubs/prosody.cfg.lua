-- This machine's XMPP server for the app: Debian's prosody, plain login on loopback, started by stubs/run.sh.
run_as_root = true
interfaces = { "127.0.0.1" }
data_path = "target/prosody"
pidfile = "prosody.pid" -- in data_path
log = { info = "target/prosody/prosody.log" }
certificates = "."
authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
modules_enabled = { "saslauth" }
modules_disabled = { "s2s" }

VirtualHost "localhost"
