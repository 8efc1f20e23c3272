#!/bin/sh
# Makes the stand-in server's key and certificate (server.p12), for every name in hosts, and the trust
# store that runs and tests give the JVM (truststore.jks). Password: standin.
set -e
cd "$(dirname "$0")"
rm -f server.p12 truststore.jks
san=$(awk '!/^#/ && NF > 1 { printf "%sdns:%s", s, $2; s = "," }' hosts)
keytool -genkeypair -keystore server.p12 -storepass standin -alias standin -keyalg EC -groupname secp256r1 \
    -dname CN=stand-in -ext "san=$san" -validity 36500
keytool -exportcert -keystore server.p12 -storepass standin -alias standin |
    keytool -importcert -noprompt -storetype JKS -keystore truststore.jks -storepass standin -alias standin
