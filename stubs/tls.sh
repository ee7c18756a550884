#!/usr/bin/env bash
# Stand-in setting for the archive server stand-in (stubs/device/stubs/ArchiveServer.kt): its TLS
# key, a trust store with its certificate, and a hosts file that points the names it serves at this
# machine. The build runs it; the test JVM and the server read what it writes.
set -euo pipefail
d=${1:-target/stub-tls}
mkdir -p "$d"
if [ ! -f "$d/server.p12" ]; then
  keytool -genkeypair -alias archive -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,dns:storage.googleapis.com -keystore "$d/server.p12" -storetype PKCS12 \
    -storepass changeit -keypass changeit
  keytool -exportcert -alias archive -keystore "$d/server.p12" -storepass changeit -rfc -file "$d/server.pem"
  rm -f "$d/trust.p12"
  keytool -importcert -noprompt -alias archive -file "$d/server.pem" -keystore "$d/trust.p12" \
    -storetype PKCS12 -storepass changeit
fi
printf '127.0.0.1 localhost storage.googleapis.com\n' > "$d/hosts"
