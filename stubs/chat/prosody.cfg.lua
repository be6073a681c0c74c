-- Stand-in chat server config (test support, not part of the app): Debian's prosody on 127.0.0.1:5222, no TLS,
-- SASL PLAIN checked by mod_auth_stubtoken against the session tokens the stand-in server issued.
-- start-prosody.sh sets STUB_CHAT_DIR (data, pid, log) and STUB_CHAT_TOKENS before starting prosody with it.
local data = ENV_STUB_CHAT_DIR or "/tmp/stub-chat"

plugin_paths = { ENV_STUB_CHAT_PLUGINS or "/work/main/stubs/chat" }
data_path = data .. "/data"
pidfile = data .. "/prosody.pid"
certificates = data .. "/certs"
run_as_root = true
log = { { levels = { min = ENV_STUB_CHAT_LOGLEVEL or "info" }, to = "file", filename = data .. "/prosody.log" } }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = false
modules_enabled = { "roster", "saslauth", "disco", "ping", "offline", "version", "uptime", "time" }
modules_disabled = { "s2s", "tls", "s2s_auth_certs" }

-- The XMPP domain is the tenant name the stand-in server answers at login (tenant.name, "tibbr" by default).
VirtualHost (ENV_STUB_CHAT_DOMAIN or "tibbr")
	authentication = "stubtoken"
	stub_chat_tokens = ENV_STUB_CHAT_TOKENS or "/tmp/stub-chat/tokens"
