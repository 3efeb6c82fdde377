-- A module of the chat stand-in (stubs/server/chat, loaded by prosody.cfg.lua on the rooms' component): the two
-- room settings that the app's chat service answers when it creates a site's room and that Debian's prosody
-- lacks. muc#roomconfig_passwordprotectedroom: off, the room's secret is cleared; muc#roomconfig_maxusers:
-- the most occupants a room takes, 0 for no limit.
local st = require "util.stanza";

module:hook("muc-config-form", function(event)
	table.insert(event.form, { name = "muc#roomconfig_passwordprotectedroom"; type = "boolean";
		label = "Password protected"; value = event.room._data.password ~= nil; });
	table.insert(event.form, { name = "muc#roomconfig_maxusers"; type = "list-single"; label = "Maximum occupants";
		options = { "0", "10", "20", "50", "100" }; value = tostring(event.room._data.maxusers or 0); });
end);

module:hook("muc-config-submitted", function(event)
	if event.fields["muc#roomconfig_passwordprotectedroom"] == false then
		event.fields["muc#roomconfig_roomsecret"] = "";
		event.room._data.password = nil;
	end
	local max = tonumber(event.fields["muc#roomconfig_maxusers"]);
	if max then event.room._data.maxusers = max; end
end);

module:hook("muc-occupant-pre-join", function(event)
	local room, max, count = event.room, event.room._data.maxusers or 0, 0;
	for _ in room:each_occupant() do count = count + 1; end
	if max > 0 and count >= max then
		event.origin.send(st.error_reply(event.stanza, "cancel", "service-unavailable", "The room is full", room.jid));
		return true;
	end
end);
