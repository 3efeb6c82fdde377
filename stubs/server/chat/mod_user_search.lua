-- A module of the chat stand-in (stubs/server/chat, the component search.im.example of prosody.cfg.lua): user
-- search (jabber:iq:search, XEP-0055, by data form) over the accounts of im.example, which Debian's prosody lacks
-- and the app's chat service asks to find the users of a site. Form fields: "search" (the text) and "Username"
-- (match it in the user names); each found user is a row of "jid" and "name" (the Full Name given at registration).
local st = require "util.stanza";
local dataforms = require "util.dataforms";
local usermanager = require "core.usermanager";
local storagemanager = require "core.storagemanager";

local domain = module:get_option_string("user_search_domain", "im.example");
local search_form = dataforms.new {
	{ name = "FORM_TYPE"; type = "hidden"; value = "jabber:iq:search" };
	{ name = "search"; type = "text-single"; label = "Search" };
	{ name = "Username"; type = "boolean"; label = "Username"; value = true };
};

module:add_feature("jabber:iq:search");

module:hook("iq-get/host/jabber:iq:search:query", function(event)
	event.origin.send(st.reply(event.stanza):query("jabber:iq:search"):add_child(search_form:form()));
	return true;
end);

module:hook("iq-set/host/jabber:iq:search:query", function(event)
	local x = event.stanza.tags[1]:get_child("x", "jabber:x:data");
	local fields = x and search_form:data(x) or {};
	local text = (fields.search or ""):lower();
	local details = storagemanager.open(domain, "account_details");
	local result = st.stanza("x", { xmlns = "jabber:x:data", type = "result" })
		:tag("reported"):tag("field", { var = "jid"; type = "jid-single" }):up()
		:tag("field", { var = "name"; type = "text-single" }):up():up();
	for username in usermanager.users(domain) do
		if fields.Username and username:lower():find(text, 1, true) then
			local data = details:get(username) or {};
			result:tag("item")
				:tag("field", { var = "jid" }):text_tag("value", username .. "@" .. domain):up()
				:tag("field", { var = "name" }):text_tag("value", data.name or username):up():up();
		end
	end
	event.origin.send(st.reply(event.stanza):query("jabber:iq:search"):add_child(result));
	return true;
end);
