#!/usr/bin/env bash
# Brings up the local stand-ins for the servers the app talks to (see index.js): installs what a
# new machine lacks, makes the local CA, certificate, Java truststore and JVM hosts file once,
# starts PostgreSQL, (re)starts the node server, waits until Parse answers, and prints the path of
# the file holding the JVM flags.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
run="$here/run"
mkdir -p "$run"
export DEBIAN_FRONTEND=noninteractive

need=()
command -v pg_ctlcluster >/dev/null || need+=(postgresql)
command -v openssl >/dev/null || need+=(openssl)
command -v ping >/dev/null || need+=(iputils-ping)
command -v curl >/dev/null || need+=(curl)
if ((${#need[@]})); then
  apt-get update -qq
  apt-get install -y -qq "${need[@]}" >/dev/null
fi

# Main.isInternetAvailable pings google.com: answer it locally.
grep -Eq '^127\.0\.0\.1[[:space:]](.*[[:space:]])?google\.com([[:space:]]|$)' /etc/hosts \
  || echo '127.0.0.1 google.com' >> /etc/hosts

# TLS: a local CA and a certificate for the names the app uses, and a truststore for the JVM.
cd "$run"
if [ ! -f ca.crt ]; then
  rm -f server.crt truststore.p12
  openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.crt -days 3650 \
    -subj '/CN=CloudGPS local CA' -addext 'basicConstraints=critical,CA:TRUE' \
    -addext 'keyUsage=critical,keyCertSign,cRLSign' 2>/dev/null
fi
if [ ! -f server.crt ]; then
  openssl req -newkey rsa:2048 -nodes -keyout server.key -out server.csr \
    -subj '/CN=parseapi.back4app.com' 2>/dev/null
  printf '%s\n' 'subjectAltName=DNS:parseapi.back4app.com,DNS:localhost,DNS:google.com,IP:127.0.0.1' \
    'extendedKeyUsage=serverAuth' 'basicConstraints=CA:FALSE' > server.ext
  openssl x509 -req -in server.csr -CA ca.crt -CAkey ca.key -CAcreateserial -days 825 \
    -extfile server.ext -out server.crt 2>/dev/null
fi
if [ ! -f truststore.p12 ]; then
  keytool -importcert -noprompt -alias cloudgps-local-ca -file ca.crt -keystore truststore.p12.tmp \
    -storetype PKCS12 -storepass cloudgps >/dev/null 2>&1
  mv truststore.p12.tmp truststore.p12
fi
[ -f master.key ] || openssl rand -hex 24 > master.key
printf '%s\n' '127.0.0.1 parseapi.back4app.com localhost google.com' > hosts
printf '%s\n' "-Djavax.net.ssl.trustStore=$run/truststore.p12 -Djavax.net.ssl.trustStorePassword=cloudgps -Djdk.net.hosts.file=$run/hosts" > jvm.flags

# PostgreSQL from Debian: the newest installed version's "main" cluster, with a role and a
# database of this run directory's own (its seeded files are kept in run/files).
[ -f db.name ] || echo "cloudgps_$(openssl rand -hex 4)" > db.name
db="$(cat db.name)"
ver="$(ls /usr/lib/postgresql | sort -V | tail -1)"
cluster() { pg_lsclusters -h | awk -v v="$ver" '$1 == v && $2 == "main"'; }
[ -n "$(cluster)" ] || pg_createcluster "$ver" main >/dev/null
if [ "$(cluster | awk '{print $4}')" != online ]; then
  pg_ctlcluster "$ver" main start </dev/null >>"$run/postgres.log" 2>&1 || { tail -5 "$run/postgres.log"; exit 1; }
fi
port="$(cluster | awk '{print $3}')"
# psql reads each statement from stdin, its values bound as variables (:'x' a literal, :"x" a name).
sql() { echo "$1" | (cd / && runuser -u postgres -- psql -p "$port" -qtAX -v role=cloudgps -v db="$db"); }
[ "$(sql "select 1 from pg_roles where rolname = :'role'")" = 1 ] || sql "create role :\"role\" login password :'role'"
[ "$(sql "select 1 from pg_database where datname = :'db'")" = 1 ] || sql "create database :\"db\" owner :\"role\""

# Node packages, as locked.
cd "$here"
if [ ! -f node_modules/.package-lock.json ] || [ package-lock.json -nt node_modules/.package-lock.json ]; then
  npm ci --no-audit --no-fund --loglevel=error >/dev/null
fi

# The server: restarted on every run, so the fleet stand-in's state (tokens, commands, markers,
# shares, locks) starts again from data.json.
answers() {
  curl -sf --max-time 3 --cacert "$run/ca.crt" --resolve parseapi.back4app.com:443:127.0.0.1 \
    -o /dev/null https://parseapi.back4app.com/health
}
running() { [ -f "$run/server.pid" ] && kill -0 "$(cat "$run/server.pid")" 2>/dev/null; }
if running; then
  kill "$(cat "$run/server.pid")"
  for _ in $(seq 50); do running || break; sleep 0.2; done
fi
if ! answers; then
  if ! running; then
    NODE_EXTRA_CA_CERTS="$run/ca.crt" PARSE_DATABASE_URI="postgres://cloudgps:cloudgps@127.0.0.1:$port/$db" \
      setsid node index.js </dev/null >>"$run/server.log" 2>&1 &
    echo $! > "$run/server.pid"
  fi
  for _ in $(seq 120); do
    answers && break
    running || { tail -20 "$run/server.log"; exit 1; }
    sleep 0.5
  done
  answers || { echo "Parse did not answer; see $run/server.log"; exit 1; }
fi
echo "Servers up; JVM flags in $run/jvm.flags"
