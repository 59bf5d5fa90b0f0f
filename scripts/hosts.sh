#!/usr/bin/env bash
# Installs (where missing) and starts the hosts the platform needs, all on localhost:
# MariaDB (with the database and user from the settings), Redis, an SMTP sink, an LDAP and an FTP
# server, LibreOffice (documents to PDF) and the stand-in servers of stubs/servers. Safe to run twice.
# HOSTS_DIR keeps the sink's mail log, the SMS stand-in's message file and the TLS key and trust
# stores of the HTTPS stand-ins (the program and the tests run with that trust store).
set -euo pipefail

DB_NAME="${DB_NAME:-evnerix}"
DB_USER="${DB_USER:-evnerix}"
DB_PASSWORD="${DB_PASSWORD:-evnerix}"
# a second database that users register as a data source (tables are published into it)
DATA_DB_NAME="${DATA_DB_NAME:-evnerix_data}"
HOSTS_DIR="${HOSTS_DIR:-/var/tmp/evnerix-hosts}"
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$HOSTS_DIR"

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

need=()
command -v mariadbd >/dev/null 2>&1 || [ -x /usr/sbin/mariadbd ] || need+=(mariadb-server)
command -v redis-server >/dev/null 2>&1 || need+=(redis-server)
/usr/bin/python3 -c "import aiosmtpd" >/dev/null 2>&1 || need+=(python3-aiosmtpd)
command -v slapd >/dev/null 2>&1 || [ -x /usr/sbin/slapd ] || need+=(slapd ldap-utils)
/usr/bin/python3 -c "import pyftpdlib" >/dev/null 2>&1 || need+=(python3-pyftpdlib)
command -v soffice >/dev/null 2>&1 || need+=(libreoffice-writer-nogui)
dpkg -s libreoffice-calc-nogui libreoffice-impress-nogui >/dev/null 2>&1 || need+=(libreoffice-calc-nogui libreoffice-impress-nogui)
command -v git >/dev/null 2>&1 || need+=(git)
if [ ${#need[@]} -gt 0 ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  # slapd is set up for dc=evnerix,dc=local with the admin password of the settings
  printf '%s\n' "slapd slapd/domain string evnerix.local" "slapd shared/organization string evnerix" \
    "slapd slapd/password1 password ${LDAP_ADMIN_PASSWORD:-admin-secret}" \
    "slapd slapd/password2 password ${LDAP_ADMIN_PASSWORD:-admin-secret}" \
    "slapd slapd/no_configuration boolean false" | debconf-set-selections
  apt-get install -y -qq "${need[@]}" >/dev/null
fi

# MariaDB, with table names compared without case (the code spells them both ways)
CNF=/etc/mysql/mariadb.conf.d/99-evnerix.cnf
if [ ! -f "$CNF" ]; then
  mkdir -p "$(dirname "$CNF")"
  printf '[mysqld]\nlower_case_table_names=1\nbind-address=127.0.0.1\n' > "$CNF"
fi
if mariadb-admin ping >/dev/null 2>&1 && [ "$(mariadb -uroot -N -e 'select @@lower_case_table_names')" != "1" ]; then
  mariadb-admin -uroot shutdown
  for _ in $(seq 1 30); do mariadb-admin ping >/dev/null 2>&1 || break; sleep 1; done
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
  if [ ! -d /var/lib/mysql/mysql ]; then
    mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
  fi
  (mariadbd-safe --user=mysql --bind-address=127.0.0.1 >/dev/null 2>&1 &)
  for _ in $(seq 1 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -uroot <<SQL
CREATE DATABASE IF NOT EXISTS \`${DB_NAME}\` CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
CREATE USER IF NOT EXISTS '${DB_USER}'@'localhost' IDENTIFIED BY '${DB_PASSWORD}';
CREATE USER IF NOT EXISTS '${DB_USER}'@'127.0.0.1' IDENTIFIED BY '${DB_PASSWORD}';
GRANT ALL PRIVILEGES ON \`${DB_NAME}\`.* TO '${DB_USER}'@'localhost';
GRANT ALL PRIVILEGES ON \`${DB_NAME}\`.* TO '${DB_USER}'@'127.0.0.1';
CREATE DATABASE IF NOT EXISTS \`${DATA_DB_NAME}\` CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
GRANT ALL PRIVILEGES ON \`${DATA_DB_NAME}\`.* TO '${DB_USER}'@'localhost';
GRANT ALL PRIVILEGES ON \`${DATA_DB_NAME}\`.* TO '${DB_USER}'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL

# Redis
if ! redis-cli -p 6379 ping >/dev/null 2>&1; then
  redis-server --port 6379 --bind 127.0.0.1 --daemonize yes --dir "$HOSTS_DIR" >/dev/null
  for _ in $(seq 1 30); do redis-cli -p 6379 ping >/dev/null 2>&1 && break; sleep 1; done
fi

# SMTP sink (Debian's python3-aiosmtpd under Debian's own python3): every mail lands in smtp.log
if ! listening 2525; then
  nohup /usr/bin/python3 -m aiosmtpd -n -l 127.0.0.1:2525 >> "$HOSTS_DIR/smtp.log" 2>&1 &
  for _ in $(seq 1 30); do listening 2525 && break; sleep 0.5; done
fi

# TLS key of the HTTPS stand-ins and the trust store the program uses
if [ ! -f "$HOSTS_DIR/stubs-key.p12" ]; then
  keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost" \
    -ext "SAN=dns:localhost,ip:127.0.0.1" -keystore "$HOSTS_DIR/stubs-key.p12" -storetype PKCS12 \
    -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias stubs -keystore "$HOSTS_DIR/stubs-key.p12" -storepass changeit \
    -file "$HOSTS_DIR/stubs.crt" >/dev/null 2>&1
  rm -f "$HOSTS_DIR/truststore.p12"
  keytool -importcert -noprompt -alias stubs -file "$HOSTS_DIR/stubs.crt" -keystore "$HOSTS_DIR/truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi

# Aliyun stand-in (SMS and mobile push): messages sent land in sms.log and push.log
if ! listening 18091; then
  nohup java "$ROOT/stubs/servers/AliyunServer.java" 18091 "$HOSTS_DIR/stubs-key.p12" changeit "$HOSTS_DIR" \
    >> "$HOSTS_DIR/aliyun-server.out" 2>&1 &
  for _ in $(seq 1 60); do listening 18091 && break; sleep 0.5; done
fi

# git remote: bare repositories under HOSTS_DIR/git (platform.git made here) over smart HTTP
if ! listening 18096; then
  mkdir -p "$HOSTS_DIR/git"
  [ -d "$HOSTS_DIR/git/platform.git" ] || { git init -q --bare "$HOSTS_DIR/git/platform.git" && git -C "$HOSTS_DIR/git/platform.git" config http.receivepack true; }
  nohup /usr/bin/python3 "$ROOT/scripts/git-http-server.py" 18096 "$HOSTS_DIR/git" >> "$HOSTS_DIR/git-http.log" 2>&1 &
  for _ in $(seq 1 30); do listening 18096 && break; sleep 0.5; done
fi

# language model stand-in (the DashScope protocol; setting spring.ai.dashscope.base-url)
if ! listening 18090; then
  nohup java "$ROOT/stubs/servers/DashScopeServer.java" 18090 >> "$HOSTS_DIR/dashscope-server.out" 2>&1 &
  for _ in $(seq 1 60); do listening 18090 && break; sleep 0.5; done
fi

# CAS stand-in (single sign-on provider named by a tenant's user directory)
if ! listening 18092; then
  nohup java "$ROOT/stubs/servers/CasServer.java" 18092 >> "$HOSTS_DIR/cas-server.out" 2>&1 &
  for _ in $(seq 1 60); do listening 18092 && break; sleep 0.5; done
fi

# LDAP: Debian's slapd playing an Active Directory (scripts/ldap-ad-schema.ldif), seeded with
# scripts/ldap-seed.ldif (an older seed without those attributes is replaced)
if ! listening 389; then
  /usr/sbin/slapd -h "ldap://127.0.0.1:389/ ldapi:///" -u openldap -g openldap
  for _ in $(seq 1 30); do listening 389 && break; sleep 0.5; done
fi
if ! ldapsearch -Y EXTERNAL -H ldapi:/// -b cn=schema,cn=config -LLL "(cn=*adlike)" dn 2>/dev/null | grep -q adlike; then
  ldapadd -Y EXTERNAL -H ldapi:/// -f "$ROOT/scripts/ldap-ad-schema.ldif" >/dev/null 2>&1
fi
LDAP_ADMIN=(-x -H ldap://127.0.0.1 -D cn=admin,dc=evnerix,dc=local -w "${LDAP_ADMIN_PASSWORD:-admin-secret}")
if ! ldapsearch "${LDAP_ADMIN[@]}" -b dc=evnerix,dc=local -LLL "(sAMAccountName=lily)" dn 2>/dev/null | grep -q lily; then
  ldapdelete "${LDAP_ADMIN[@]}" -r ou=people,dc=evnerix,dc=local ou=groups,dc=evnerix,dc=local >/dev/null 2>&1 || true
  ldapadd "${LDAP_ADMIN[@]}" -f "$ROOT/scripts/ldap-seed.ldif" >/dev/null
fi

# FTP: Debian's python3-pyftpdlib, one user (the settings' database user) with its folder under HOSTS_DIR
if ! listening 2121; then
  mkdir -p "$HOSTS_DIR/ftp"
  nohup /usr/bin/python3 -m pyftpdlib -i 127.0.0.1 -p 2121 -w -d "$HOSTS_DIR/ftp" -u "$DB_USER" -P "$DB_PASSWORD" \
    >> "$HOSTS_DIR/ftp.log" 2>&1 &
  for _ in $(seq 1 30); do listening 2121 && break; sleep 0.5; done
fi

# OIDC provider stand-in
if ! listening 18093; then
  nohup java "$ROOT/stubs/servers/OidcServer.java" 18093 >> "$HOSTS_DIR/oidc-server.out" 2>&1 &
  for _ in $(seq 1 60); do listening 18093 && break; sleep 0.5; done
fi

# third-party sign-in providers stand-in (WX, DD, QQ, FS)
if ! listening 18095; then
  nohup java "$ROOT/stubs/servers/OAuthProviderServer.java" 18095 >> "$HOSTS_DIR/oauth-server.out" 2>&1 &
  for _ in $(seq 1 60); do listening 18095 && break; sleep 0.5; done
fi

# Elasticsearch stand-in (help document index and search), documents kept in es-*.json
if ! listening 18094; then
  nohup java "$ROOT/stubs/servers/ElasticsearchServer.java" 18094 "$HOSTS_DIR" >> "$HOSTS_DIR/es-server.out" 2>&1 &
  for _ in $(seq 1 60); do listening 18094 && break; sleep 0.5; done
fi

echo "hosts ready: MariaDB (${DB_NAME}), Redis, SMTP sink and stand-ins on localhost ($HOSTS_DIR)"
