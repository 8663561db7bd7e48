#!/usr/bin/env bash
# Levanta en esta máquina los stand-ins de stubs/servidores.py (panel IPTV con stubs/panel.json, servidor de
# actualizaciones sobre target/stubs/actualizaciones, colector de logs en target/stubs/colector.log), corre el
# comando dado y los apaga. Uso: bash stubs/con-stubs.sh mvn -B test
set -euo pipefail
cd "$(dirname "$0")/.."
S=target/stubs
mkdir -p $S/actualizaciones
# Certificado para updates.example y logs.example: se hace aquí, nunca se guarda en git.
if [ ! -f $S/confianza.jks ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=updates.example \
    -addext subjectAltName=DNS:updates.example,DNS:logs.example -keyout $S/clave.pem -out $S/cert.pem 2>/dev/null
  keytool -importcert -noprompt -keystore $S/confianza.jks -storepass reycomtv -alias stubs -file $S/cert.pem >/dev/null
fi
cp stubs/beta.json $S/actualizaciones/beta.json
python3 stubs/servidores.py stubs/panel.json $S/actualizaciones $S/colector.log $S/cert.pem $S/clave.pem &
PID=$!
trap 'kill $PID 2>/dev/null || true' EXIT
for _ in $(seq 50); do
  (exec 3<>/dev/tcp/127.0.0.1/25461 && exec 4<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  sleep 0.2
done
"$@"
