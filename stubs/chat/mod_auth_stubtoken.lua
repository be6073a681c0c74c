-- Stand-in chat auth for the stand-in messaging server (test support, not part of the app).
-- The app logs in to chat with its login name and the password
--   <auth-token>TOKEN</auth-token><client-key>KEY</client-key>
-- This provider accepts it when TOKEN is a session token that stubs/server issued to that login: the server
-- appends each token it issues to <tokens dir>/<login> (STUB_CHAT_TOKENS, default /tmp/stub-chat/tokens).
local new_sasl = require "util.sasl".new;
local dir = os.getenv("STUB_CHAT_TOKENS") or module:get_option_string("stub_chat_tokens", "/tmp/stub-chat/tokens");
local provider = {};

local function token_file(username)
	if not username or username:find("[/\\]") then return nil; end
	return io.open(dir .. "/" .. username, "r");
end

local function token_ok(username, password)
	local token = password and (password:match("<auth%-token>(.-)</auth%-token>") or password);
	if not token or token == "" then return false; end
	local f = token_file(username);
	if not f then return false; end
	for line in f:lines() do
		if line == token then f:close(); return true; end
	end
	f:close();
	return false;
end

function provider.test_password(username, password)
	if token_ok(username, password) then return true; end
	return nil, "Auth failed. Invalid session token.";
end

function provider.user_exists(username)
	local f = token_file(username);
	if f then f:close(); return true; end
	return nil, "User not found";
end

function provider.get_password() return nil, "Passwords are session tokens here"; end
function provider.set_password() return nil, "Passwords are session tokens here"; end
function provider.create_user() return nil, "Accounts come from the stand-in server"; end
function provider.delete_user() return nil, "Accounts come from the stand-in server"; end
function provider.users() return function() return nil; end; end

function provider.get_sasl_handler()
	return new_sasl(module.host, {
		plain_test = function(sasl, username, password, realm)
			return token_ok(username, password), true;
		end
	});
end

module:provides("auth", provider);
