#!/bin/sh
# Stand-in of the messaging server: compiles stubs/server/java with the JDK alone and runs it.
# Usage: stubs/server/run-stub-server.sh [port (443)] [seed.json]
# The server writes each session token to $STUB_CHAT_TOKENS (default /tmp/stub-chat/tokens) for the chat auth.
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${STUB_SERVER_CLASSES:-/tmp/stub-server-classes}
mkdir -p "$out"
javac -nowarn -d "$out" "$here"/java/com/tibco/tibbr/stubserver/*.java
exec java -cp "$out:$here/resources" com.tibco.tibbr.stubserver.StubServer "$@"
