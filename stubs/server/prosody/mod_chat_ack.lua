-- What the app's chat server does beyond a stock XMPP server, for each one-to-one chat message it relays:
-- 1. answers the sender with the acknowledgement RecieveChatPacketDo.recieveReplyChatMsg reads
--    (from the bare domain, no id, subject "<anything>;<server ms>", body = the message's id);
-- 2. stamps the relayed message with the Jive property `date` (String of the server ms), which
--    RecieveChatPacketDo.toMeMsg requires.
local st = require "util.stanza";
local jid_split = require "util.jid".split;
local now = require "util.time".now;

local xmlns_props = "http://www.jivesoftware.com/xmlns/xmpp/properties";

local function relay(event)
	local origin, stanza = event.origin, event.stanza;
	local id = stanza.attr.id;
	if stanza.attr.type ~= "chat" or not id or not stanza:get_child("body") then return; end
	local node = jid_split(stanza.attr.to);
	if not node then return; end

	local ms = string.format("%d", math.floor(now() * 1000));

	local props = stanza:get_child("properties", xmlns_props);
	if not props then
		props = st.stanza("properties", { xmlns = xmlns_props });
		stanza:add_direct_child(props);
	end
	props:maptags(function (p)
		if p.name == "property" and p:get_child_text("name") == "date" then return nil; end
		return p;
	end);
	props:add_direct_child(st.stanza("property")
		:tag("name"):text("date"):up()
		:tag("value", { type = "string" }):text(ms):up());

	origin.send(st.message({ from = module.host, to = origin.full_jid })
		:tag("subject"):text("ack;" .. ms):up()
		:tag("body"):text(id):up());
end

module:hook("pre-message/bare", relay, 10);
module:hook("pre-message/full", relay, 10);
