#!/usr/bin/env bash
# Builds the library and runs its tests. Installs s3rver (the Amazon S3 stand-in) from stubs/package.json
# and serves it over HTTPS on 127.0.0.1, with a certificate made here, while the tests run.
set -euo pipefail
cd "$(dirname "$0")/.."
(cd stubs && npm ci --no-audit --no-fund --loglevel=error)
rm -rf target/s3
mkdir -p target/s3/data
openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj /CN=127.0.0.1 \
    -keyout target/s3/key.pem -out target/s3/cert.pem 2>/dev/null
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
sed "s/PORT/$port/" stubs/s3-regions.xml > target/s3/regions.xml
node stubs/node_modules/s3rver/bin/s3rver.js --silent -d target/s3/data -a 127.0.0.1 -p "$port" \
    --key target/s3/key.pem --cert target/s3/cert.pem --configure-bucket launcher &
trap 'kill $!' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do sleep 0.2; done
mvn -B test "$@"
