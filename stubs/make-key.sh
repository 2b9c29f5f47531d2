#!/bin/sh
# Makes the API stand-in's TLS key (self-signed, one name for each host in stubs/hosts);
# the tests trust the same file. Kept if it is already there.
[ -f "$1" ] && exit 0
mkdir -p "$(dirname "$1")"
san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' "$(dirname "$0")/hosts")
exec keytool -genkeypair -keystore "$1" -storetype PKCS12 -storepass stubpass -keypass stubpass \
    -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext "SAN=$san"
