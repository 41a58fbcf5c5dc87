#!/bin/bash
# Makes the stand-in server's TLS keystore (also the test JVM's trust store), naming every host of stubs/hosts.
ks=$1
[ -f "$ks" ] && exit 0
mkdir -p "$(dirname "$ks")"
san=$(awk '!/^#/ && NF > 1 { printf "%sdns:%s", (n++ ? "," : ""), $2 }' "$(dirname "$0")/hosts")
exec keytool -genkeypair -keystore "$ks" -storetype JKS -storepass changeit -keypass changeit -alias standin \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin -ext "SAN=$san"
