#!/bin/bash
# Brings up MariaDB, the stand-in store (stubs/amazon, in place of the stores' web sites, which
# these machines can't reach) and the program on http://localhost:8080. Run as root.
set -e
cd "$(dirname "$0")/.."
bash scripts/setup-db.sh
if ! command -v brotli >/dev/null 2>&1 || ! command -v openssl >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y brotli openssl
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
    nohup python3 stubs/amazon/store.py > stubs/amazon/store.log 2>&1 &
fi
exec mvn -B spring-boot:run
