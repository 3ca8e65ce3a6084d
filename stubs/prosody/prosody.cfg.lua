-- Stands in for the app's chat server: Debian's prosody for the local runs (c2s on 127.0.0.1:5222 with
-- STARTTLS, offline storage, ping), started by run.sh beside it, which sets the folder and the domain.
local dir = ENV_LANROZA_XMPP_DIR
local domain = ENV_LANROZA_XMPP_DOMAIN or "localhost"

run_as_root = true
pidfile = dir .. "/prosody.pid"
data_path = dir .. "/data"
certificates = dir
log = { { levels = { min = "info" }, to = "file", filename = dir .. "/prosody.log" } }

c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = true
modules_enabled = { "roster", "saslauth", "tls", "disco", "ping", "offline", "posix" }
modules_disabled = { "s2s", "s2s_auth_certs" }
authentication = "internal_plain"
storage = "internal"

VirtualHost(domain)
    ssl = { key = dir .. "/" .. domain .. ".key", certificate = dir .. "/" .. domain .. ".crt" }
