#!/usr/bin/env bash
# Starts this machine's servers, the web service stand-in and prosody with the users of
# stubs/users.txt, runs the command given (e.g. mvn test), then stops both.
set -e
cd "$(dirname "$0")/.."
mvn -q compile
rm -rf target/prosody && mkdir -p target/prosody
while IFS=, read -r jid name hash rest; do
    prosodyctl --config stubs/prosody.cfg.lua register "${jid%@*}" "${jid#*@}" "$hash"
done < stubs/users.txt
java -cp target/classes stubs/DataMoneyService.java & web=$!
prosody --config stubs/prosody.cfg.lua -F & xmpp=$!
trap 'kill $web $xmpp' EXIT
for port in 8089 5222; do
    for i in $(seq 100); do (: </dev/tcp/localhost/$port) 2>/dev/null && break; sleep 0.2; done
done
"$@"
