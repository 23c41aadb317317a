#!/usr/bin/env bash
# Creates the MariaDB database accountmanager, its user SUPPORT with the password support, and
# the tables of src/main/resources/schema.sql. Runs as root against a started MariaDB.
set -e
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS accountmanager;
CREATE USER IF NOT EXISTS 'SUPPORT'@'localhost' IDENTIFIED BY 'support';
GRANT ALL ON accountmanager.* TO 'SUPPORT'@'localhost';
SQL
mariadb accountmanager < "$(dirname "$0")/src/main/resources/schema.sql"
