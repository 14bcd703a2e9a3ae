#!/usr/bin/env bash
# Starts the project's private MariaDB server (installs Debian's mariadb-server when missing),
# creates each device's database and user from conf/db.cfg and loads the schema.
set -euo pipefail
cd "$(dirname "$0")"
PORT=3307
DATA=$PWD/target/mariadb
SOCK=$DATA/mysqld.sock
if ! command -v mariadbd >/dev/null; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if ! mariadb-admin --socket="$SOCK" -uroot ping >/dev/null 2>&1; then
  if [ ! -d "$DATA/mysql" ]; then
    mkdir -p "$DATA"
    mariadb-install-db --user=root --datadir="$DATA" --auth-root-authentication-method=socket >"$DATA/install.log"
  fi
  mariadbd --user=root --datadir="$DATA" --socket="$SOCK" --port=$PORT --bind-address=127.0.0.1 \
    --pid-file="$DATA/mysqld.pid" --log-error="$DATA/error.log" 2>/dev/null &
  for i in $(seq 60); do
    mariadb-admin --socket="$SOCK" -uroot ping >/dev/null 2>&1 && break
    sleep 1
  done
fi
for dev in $(sed -n 's/^\([A-Za-z0-9]*\)\.url=.*\/\([a-z0-9_]*\)$/\1:\2/p' conf/db.cfg); do
  id=${dev%%:*}; db=${dev#*:}
  user=$(sed -n "s/^$id\.user=//p" conf/db.cfg); pass=$(sed -n "s/^$id\.password=//p" conf/db.cfg)
  mariadb --socket="$SOCK" -uroot -e "CREATE DATABASE IF NOT EXISTS $db;
    CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$pass';
    GRANT ALL ON $db.* TO '$user'@'localhost';"
  mariadb --socket="$SOCK" -uroot "$db" < src/main/resources/schema.sql
done
echo "MariaDB is up on 127.0.0.1:$PORT"
