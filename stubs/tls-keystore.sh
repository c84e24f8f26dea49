#!/usr/bin/env bash
# Makes, once, the server stand-in's TLS key (target/stub-tls.p12) for the fixed *.sample.example
# hosts, and the trust store holding its certificate (target/stub-trust.p12) that the tests use.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
[ -f target/stub-trust.p12 ] && exit 0
rm -f target/stub-tls.p12 target/stub-tls.cer
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Digivents server stand-in" \
  -ext "SAN=dns:*.sample.example,dns:101gamification.sample.example,dns:102gamification.sample.example,dns:export.sample.example,dns:localhost,ip:127.0.0.1" \
  -keystore target/stub-tls.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore target/stub-tls.p12 -storepass changeit -file target/stub-tls.cer
keytool -importcert -noprompt -alias stub -file target/stub-tls.cer -keystore target/stub-trust.p12 -storetype PKCS12 -storepass changeit
