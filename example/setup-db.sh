#!/usr/bin/env bash
# Creates the example's PostgreSQL role, database and tenant schema (anew), and its tables from the
# Ebean migration in dbmigration/. Run as root on the machine of the PostgreSQL server.
set -euo pipefail
cd "$(dirname "$0")"
su postgres -c "psql -v ON_ERROR_STOP=1 -q" <<'SQL'
SELECT 'CREATE ROLE norrora LOGIN PASSWORD ''norrora''' WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'norrora')\gexec
SELECT 'CREATE DATABASE norrora OWNER norrora' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'norrora')\gexec
SQL
su postgres -c "psql -v ON_ERROR_STOP=1 -q -d norrora -c 'DROP SCHEMA IF EXISTS acme CASCADE' -c 'CREATE SCHEMA acme AUTHORIZATION norrora'"
PGPASSWORD=norrora PGOPTIONS=-csearch_path=acme psql -v ON_ERROR_STOP=1 -q -h localhost -U norrora norrora \
    -f dbmigration/postgres/1.0__initial.sql
echo "database norrora, schema acme ready"
