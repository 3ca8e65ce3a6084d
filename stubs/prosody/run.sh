#!/bin/sh
# Runs the chat server for the local runs, Debian's prosody with prosody.cfg.lua beside this file:
#   run.sh start            makes the certificate for the XMPP domain (openssl) if missing, starts prosody in
#                           the background unless it runs already (pid, data, log and certificate in target/prosody)
#   run.sh stop             stops it
#   run.sh register ID PW   creates or updates the account ID@domain with the password PW
set -e
cd "$(dirname "$0")/../.."
export LANROZA_XMPP_DIR="$PWD/target/prosody"
export LANROZA_XMPP_DOMAIN="${LANROZA_XMPP_DOMAIN:-localhost}"
dir="$LANROZA_XMPP_DIR" domain="$LANROZA_XMPP_DOMAIN" cfg="$PWD/stubs/prosody/prosody.cfg.lua"
running() { kill -0 "$(cat "$dir/prosody.pid" 2>/dev/null)" 2>/dev/null; }
case "$1" in
start)
    mkdir -p "$dir/data"
    if [ ! -f "$dir/$domain.crt" ]; then
        openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=$domain" \
            -addext "subjectAltName=DNS:$domain" -keyout "$dir/$domain.key" -out "$dir/$domain.crt" 2>/dev/null
    fi
    running || prosody --config "$cfg" -D ;;
stop)
    if running; then kill "$(cat "$dir/prosody.pid")"; fi
    while running; do sleep 0.1; done ;;
register)
    prosodyctl --config "$cfg" register "$2" "$domain" "$3" ;;
*)
    echo "usage: $0 start|stop|register ID PASSWORD" >&2; exit 2 ;;
esac
