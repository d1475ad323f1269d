#!/bin/sh
# Starts the stand-in for the publisher's platform and dictionary servers (platform/PlatformServer.java)
# on 127.0.0.1:443 (https, certificate made here for the platform's host names).
# Runs as root. Runtime files go to stubs/.run: keystore, truststore.jks (password changeit), pid, log.
set -e
S=$(cd "$(dirname "$0")" && pwd)
R=$S/.run
if [ -f "$R/server.pid" ] && kill "$(cat "$R/server.pid")" 2>/dev/null; then
    while kill -0 "$(cat "$R/server.pid")" 2>/dev/null; do sleep 0.2; done
fi
mkdir -p "$R"
rm -f "$R/keystore.jks" "$R/truststore.jks" "$R/server.cer"
keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -alias platform -dname CN=www.server.example \
    -ext SAN=dns:www.server.example,dns:www.bookplatform.example,dns:www.library.example,dns:api.example \
    -keystore "$R/keystore.jks" -storepass changeit -keypass changeit 2>/dev/null
keytool -exportcert -rfc -alias platform -keystore "$R/keystore.jks" -storepass changeit -file "$R/server.cer" 2>/dev/null
keytool -importcert -noprompt -alias platform -file "$R/server.cer" -storetype JKS -keystore "$R/truststore.jks" -storepass changeit 2>/dev/null
[ -s "$R/cp.txt" ] || (cd "$S/.." && mvn -q -B dependency:build-classpath -DincludeArtifactIds=zip4j -Dmdep.outputFile="$R/cp.txt")
nohup java -Djavax.net.ssl.keyStore="$R/keystore.jks" -Djavax.net.ssl.keyStorePassword=changeit -cp "$(cat "$R/cp.txt")" \
    "$S/platform/PlatformServer.java" "$S/platform/data" >"$R/server.log" 2>&1 &
echo $! >"$R/server.pid"
for i in $(seq 60); do
    grep -qs '^ready' "$R/server.log" && exit 0
    kill -0 "$(cat "$R/server.pid")" 2>/dev/null || break
    sleep 0.5
done
cat "$R/server.log"
exit 1
