#!/bin/sh
# Makes $1/server.jks: the stand-in server's key and self-signed certificate for the game's server names
# (stubs/server/hosts points them at this machine). The same file is the JVM's trust store.
set -e
dir="$1"
mkdir -p "$dir"
[ -s "$dir/server.jks" ] && exit 0
keytool -genkeypair -noprompt -keystore "$dir/server.jks" -storetype JKS -storepass changeit -keypass changeit \
  -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=agbs.example" \
  -ext "san=dns:agbs.example,dns:settings.example,dns:backgammon-config.example" >"$dir/keytool.log" 2>&1 \
  || { cat "$dir/keytool.log"; exit 1; }
