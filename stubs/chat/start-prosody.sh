#!/bin/bash
# Stand-in chat server (test support): starts Debian's prosody on 127.0.0.1:5222 in the background with the
# config in this folder, data under $STUB_CHAT_DIR (default /tmp/stub-chat), and waits until the port answers.
# Stop it with: kill "$(cat ${STUB_CHAT_DIR:-/tmp/stub-chat}/prosody.pid)"
set -e
here=$(cd "$(dirname "$0")" && pwd)
export STUB_CHAT_DIR=${STUB_CHAT_DIR:-/tmp/stub-chat}
export STUB_CHAT_TOKENS=${STUB_CHAT_TOKENS:-$STUB_CHAT_DIR/tokens}
export STUB_CHAT_PLUGINS=$here
mkdir -p "$STUB_CHAT_DIR/data" "$STUB_CHAT_DIR/certs" "$STUB_CHAT_TOKENS"
if [ -f "$STUB_CHAT_DIR/prosody.pid" ] && kill -0 "$(cat "$STUB_CHAT_DIR/prosody.pid")" 2>/dev/null; then
  echo "prosody already running (pid $(cat "$STUB_CHAT_DIR/prosody.pid"))"; exit 0
fi
command -v prosody >/dev/null || { echo "prosody is not installed (apt-get install prosody)" >&2; exit 1; }
nohup prosody --config "$here/prosody.cfg.lua" -F > "$STUB_CHAT_DIR/prosody.out" 2>&1 &
echo $! > "$STUB_CHAT_DIR/prosody.pid"
i=0
while [ $i -lt 50 ]; do
  if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then echo "prosody up on 127.0.0.1:5222 (pid $(cat "$STUB_CHAT_DIR/prosody.pid"))"; exit 0; fi
  i=$((i+1)); sleep 0.2
done
echo "prosody did not come up; see $STUB_CHAT_DIR/prosody.out and prosody.log" >&2
cat "$STUB_CHAT_DIR/prosody.out" >&2
exit 1
