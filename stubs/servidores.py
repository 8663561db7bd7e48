#!/usr/bin/env python3
"""Stand-ins de los servidores que la app usa, todos en esta máquina (stubs/hosts apunta sus nombres a 127.0.0.1):
- el panel IPTV Xtream (player_api.php en iptv.example:25461), que responde login, canales y EPG corta
  a partir del archivo de datos con que se lo arranca;
- el servidor de actualizaciones (https://updates.example): sirve por HTTPS los archivos de una carpeta;
- el colector del logger remoto (https://logs.example/log): guarda cada línea recibida en un archivo.
Uso: servidores.py DATOS.json CARPETA_ACTUALIZACIONES ARCHIVO_COLECTOR CERT.pem CLAVE.pem"""
import base64, datetime, json, os, ssl, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

datos_arch, carpeta, colector, cert, clave = sys.argv[1:6]
datos = json.load(open(datos_arch, encoding="utf-8"))
escribir = threading.Lock()


def segundos_hoy(hhmm):
    """Un horario diario "HH:MM" (UTC) en segundos Unix de hoy."""
    h, m = map(int, hhmm.split(":"))
    hoy = datetime.datetime.now(datetime.timezone.utc).replace(hour=0, minute=0, second=0, microsecond=0)
    return int(hoy.timestamp()) + h * 3600 + m * 60


def panel(q):
    usuario, clave_ = q.get("username", [""])[0], q.get("password", [""])[0]
    cuenta = next((u for u in datos["usuarios"] if u["usuario"] == usuario and u["clave"] == clave_), None)
    if not usuario or not clave_ or cuenta is None:
        return {"user_info": {"auth": 0}}
    accion = q.get("action", [""])[0]
    if accion == "get_live_streams":
        return [{"num": i + 1, "name": c["nombre"], "stream_type": "live", "stream_id": c["stream_id"]}
                for i, c in enumerate(datos["canales"])]
    if accion == "get_short_epg":
        canal = int(q.get("stream_id", ["0"])[0])
        ahora = datetime.datetime.now().timestamp()
        progs = sorted(((segundos_hoy(p["inicio"]), segundos_hoy(p["fin"]), p["titulo"])
                        for p in datos["programas"] if p["stream_id"] == canal), key=lambda p: p[0])
        limite = int(q.get("limit", ["4"])[0])
        return {"epg_listings": [
            {"title": base64.b64encode(t.encode()).decode(), "start_timestamp": str(a), "stop_timestamp": str(b)}
            for a, b, t in progs if b > ahora][:limite]}
    return {"user_info": {"auth": 1, "status": cuenta["estado"], "username": usuario}}


class Manejador(BaseHTTPRequestHandler):
    def responder(self, codigo, cuerpo, tipo="application/json"):
        self.send_response(codigo)
        self.send_header("Content-Type", tipo)
        self.send_header("Content-Length", str(len(cuerpo)))
        self.end_headers()
        self.wfile.write(cuerpo)

    def do_GET(self):
        url = urlparse(self.path)
        if self.server.server_port == 25461:
            if url.path != "/player_api.php":
                return self.responder(404, b"{}")
            return self.responder(200, json.dumps(panel(parse_qs(url.query))).encode())
        ruta = os.path.join(carpeta, os.path.basename(url.path))
        if not os.path.isfile(ruta):
            return self.responder(404, b"no existe", "text/plain")
        with open(ruta, "rb") as f:
            self.responder(200, f.read(), "application/octet-stream")

    def do_POST(self):
        linea = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8", "replace")
        if self.server.server_port == 25461 or urlparse(self.path).path != "/log":
            return self.responder(404, b"{}")
        with escribir, open(colector, "a", encoding="utf-8") as f:
            f.write(linea.replace("\n", " ") + "\n")
        self.responder(200, b"ok", "text/plain")

    def log_message(self, *args):
        pass


https = ThreadingHTTPServer(("127.0.0.1", 443), Manejador)
tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
tls.load_cert_chain(cert, clave)
https.socket = tls.wrap_socket(https.socket, server_side=True)
threading.Thread(target=https.serve_forever, daemon=True).start()
ThreadingHTTPServer(("127.0.0.1", 25461), Manejador).serve_forever()
