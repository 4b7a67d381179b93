#!/bin/bash
# Installs MariaDB from Debian's packages when missing, starts it when not running, and creates
# the program's database (tom_spider), the tests' database (tom_spider_test) and their user.
# Safe to run again; run as root.
set -e

if ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server mariadb-client
fi

if ! mysqladmin ping --silent >/dev/null 2>&1; then
    service mariadb start || service mysql start
    for i in $(seq 1 30); do
        mysqladmin ping --silent >/dev/null 2>&1 && break
        sleep 1
    done
fi

mysql -u root <<'SQL'
CREATE DATABASE IF NOT EXISTS tom_spider CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS tom_spider_test CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'tom_spider'@'localhost' IDENTIFIED BY 'tom_spider';
GRANT ALL PRIVILEGES ON tom_spider.* TO 'tom_spider'@'localhost';
GRANT ALL PRIVILEGES ON tom_spider_test.* TO 'tom_spider'@'localhost';
FLUSH PRIVILEGES;
SQL
