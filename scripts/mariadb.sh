#!/usr/bin/env bash
# Installs MariaDB (Debian's mariadb-server) when missing, starts it on localhost and creates the
# program's database (taioa), the tests' database (taioa_test) and their user, as named in
# 001_com/src/main/resources/jdbc.properties.
set -e
SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
if ! command -v mariadbd >/dev/null 2>&1; then
  $SUDO apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq mariadb-server >/dev/null
fi
if ! $SUDO mariadb-admin ping --silent 2>/dev/null; then
  $SUDO service mariadb start >/dev/null || true
  for i in $(seq 1 30); do $SUDO mariadb-admin ping --silent 2>/dev/null && break; sleep 1; done
fi
$SUDO mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS taioa CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
CREATE DATABASE IF NOT EXISTS taioa_test CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
CREATE USER IF NOT EXISTS 'taioa'@'localhost' IDENTIFIED BY 'taioa';
GRANT ALL ON taioa.* TO 'taioa'@'localhost';
GRANT ALL ON taioa_test.* TO 'taioa'@'localhost';
SQL
echo "MariaDB is running on localhost:3306 (databases taioa, taioa_test; user taioa)"
