-- Prosody (Debian's package) as the app's chat server on this machine; ChatServer.java copies this file to a
-- fresh folder at each start and puts that folder's path for @DIR@ (its data, log and the TLS key and
-- certificate, which are the sync stand-in's and cover every name of stubs/server/hosts), and the path of this
-- folder for @CHAT@ (its modules: room settings, mod_muc_room_limits.lua; user search, mod_user_search.lua).
plugin_paths = { "@CHAT@" }
pidfile = "@DIR@/prosody.pid"
data_path = "@DIR@/data"
log = { info = "@DIR@/prosody.log" }
run_as_root = true
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "tls", "disco", "register", "ping", "posix" }
modules_disabled = { "s2s" }
allow_registration = true
additional_registration_fields = { "name" }
c2s_require_encryption = true
authentication = "internal_hashed"

VirtualHost "im.example"
    ssl = { key = "@DIR@/key.pem", certificate = "@DIR@/cert.pem" }

-- the sites' group rooms
Component "conference.im.example" "muc"
    modules_enabled = { "muc_room_limits" }

-- the search of the users of the sites
Component "search.im.example" "user_search"
