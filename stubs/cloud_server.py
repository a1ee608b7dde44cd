#!/usr/bin/env python3
"""Stand-in server for the app's three fixed HTTPS hosts, which can't be had here:
cloud.example (announcement, update, licence, browser pairing, VPN state), radar.example (the
tactical map's page and profile) and radar-app.example (the browser sign-in page). The sign-in
pages and the licence are stand-ins: the map page hands out a token, the browser page signs a
pair in, and /api/me never reports an active licence.

Standard library only. At start it makes a self-signed certificate for the three names with
openssl (DIR/cert.pem, which the app's host is to trust), listens on 127.0.0.1:443 and writes
DIR/ready. A hosts file (src/test/hosts) points the names at this machine.

usage: cloud_server.py --dir DIR [--announcement FILE] [--package APK --version-code N]
"""
import argparse
import hashlib
import http.server
import json
import os
import re
import secrets
import ssl
import subprocess
import threading
import time
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
NAMES = ("cloud.example", "radar.example", "radar-app.example")
pairs = {}
pairs_lock = threading.Lock()


def profile(host, license_token):
    with open(os.path.join(HERE, "nodes.json"), encoding="utf-8") as nodes:
        return {"public_url": "https://" + host, "client_generation": 34, "license_token": license_token,
                "relay_token": secrets.token_hex(16), "nodes": json.load(nodes)}


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, code, body=b"", kind="application/json", headers=()):
        if isinstance(body, dict):
            body = json.dumps(body, ensure_ascii=False)
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def host(self):
        return (self.headers.get("Host") or "").split(":")[0]

    def json_body(self):
        return json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")

    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        if self.host() == "radar-app.example" and url.path == "/":
            with pairs_lock:
                pair = pairs.get(query.get("pair_id", [""])[0])
                if pair is not None:
                    pair["done"] = True
            if pair is None:
                return self.reply(404, "<p>未知的登录请求</p>", "text/html; charset=utf-8")
            return self.reply(200, "<p>浏览器登录完成，请返回应用</p>", "text/html; charset=utf-8")
        if self.host() == "radar.example" and url.path in ("/", "/index.html"):
            page = "<p>战术地图（登录替身）</p><script>sessionStorage.setItem('radar_token', '%s')</script>"
            return self.reply(200, page % secrets.token_hex(16), "text/html; charset=utf-8")
        if url.path == "/api/announcement":
            with open(self.server.args.announcement, encoding="utf-8") as announcement:
                return self.reply(200, announcement.read())
        if url.path == "/api/update":
            return self.update(int(query.get("version", ["0"])[0]))
        if url.path == "/download/update.apk" and self.server.args.package:
            return self.download()
        if url.path == "/api/me":
            return self.reply(200, {"license_expires_at": 0, "server_time": int(time.time())})
        self.reply(404, {"detail": "not found"})

    def update(self, installed):
        args = self.server.args
        if not args.package or args.version_code <= installed:
            return self.reply(200, {"has_update": False})
        with open(args.package, "rb") as package:
            data = package.read()
        self.reply(200, {"has_update": True, "version_code": args.version_code,
                         "display_version": "版本 %d" % args.version_code,
                         "download_url": "https://cloud.example/download/update.apk",
                         "sha256": hashlib.sha256(data).hexdigest(), "size_bytes": len(data),
                         "notes": "替身服务器提供的测试版本"})

    def download(self):
        with open(self.server.args.package, "rb") as package:
            data = package.read()
        kind = "application/vnd.android.package-archive"
        wanted = re.fullmatch(r"bytes=(\d+)-(\d+)", self.headers.get("Range", ""))
        if not wanted:
            return self.reply(200, data, kind)
        start, end = int(wanted.group(1)), min(int(wanted.group(2)), len(data) - 1)
        if start > end:
            return self.reply(416, b"", kind, [("Content-Range", "bytes */%d" % len(data))])
        self.reply(206, data[start:end + 1], kind, [("Content-Range", "bytes %d-%d/%d" % (start, end, len(data)))])

    def do_POST(self):
        path = urlparse(self.path).path
        body = self.json_body()
        if path == "/api/mobile/pair/begin":
            pair_id = secrets.token_hex(12)
            with pairs_lock:
                pairs[pair_id] = {"challenge": body.get("challenge", ""), "done": False}
            return self.reply(200, {"pair_id": pair_id})
        if path == "/api/mobile/pair/poll":
            with pairs_lock:
                pair = pairs.get(body.get("pair_id", ""))
                verifier = str(body.get("verifier", "")).encode("utf-8")
                if pair is None or hashlib.sha256(verifier).hexdigest() != pair["challenge"]:
                    return self.reply(403, {"detail": "登录请求无效"})
                if not pair["done"]:
                    return self.reply(202, {})
                del pairs[body["pair_id"]]
            return self.reply(200, {"profile": profile(self.host(), secrets.token_hex(24))})
        if path == "/api/mobile/profile":
            token = (self.headers.get("Authorization") or "").removeprefix("Bearer ").strip()
            if not token:
                return self.reply(401, {"detail": "请先登录"})
            return self.reply(200, {"profile": profile(self.host(), token)})
        if path == "/api/mobile/vpn-state":
            print("vpn-state: node_id=%s connected=%s" % (body.get("node_id"), body.get("connected")), flush=True)
            return self.reply(200, {})
        self.reply(404, {"detail": "not found"})


def main():
    parser = argparse.ArgumentParser(description="Stand-in server for cloud.example, radar.example and radar-app.example")
    parser.add_argument("--dir", required=True)
    parser.add_argument("--announcement", default=os.path.join(HERE, "announcement.json"))
    parser.add_argument("--package")
    parser.add_argument("--version-code", type=int, default=0)
    args = parser.parse_args()
    os.makedirs(args.dir, exist_ok=True)
    cert, key = os.path.join(args.dir, "cert.pem"), os.path.join(args.dir, "key.pem")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-keyout", key,
                    "-out", cert, "-subj", "/CN=cloud.example",
                    "-addext", "subjectAltName=" + ",".join("DNS:" + name for name in NAMES)],
                   check=True, capture_output=True)
    server = http.server.ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    server.args = args
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    with open(os.path.join(args.dir, "ready"), "w") as ready:
        ready.write("ready\n")
    server.serve_forever()


if __name__ == "__main__":
    main()
