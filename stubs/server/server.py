#!/usr/bin/env python3
"""Stand-in for the provider's server, which can't be had here: signs users in against its data
file, answers the app's settings, services and user, changes passwords (for as long as it runs)
and serves OpenVPN profiles. It listens on this machine only.

    python3 stubs/server/server.py [--port 18080] [--data stubs/server/data.json]
"""
import argparse
import json
import os
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

LOCK = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, content_type="application/json"):
        data = body.encode()
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def form(self):
        length = int(self.headers.get("Content-Length", 0))
        fields = parse_qs(self.rfile.read(length).decode())
        return {key: values[0] for key, values in fields.items()}

    def signed_in(self, form):
        user = self.server.data["Users"].get(form.get("Username", ""))
        return user if user and user["Password"] == form.get("Password") else None

    def do_POST(self):
        form = self.form()
        with LOCK:
            user = self.signed_in(form)
            if self.path == "/Login":
                if not user:
                    return self.answer(401, json.dumps({"Error": "Invalid Credentials"}))
                base = "http://%s/" % self.headers.get("Host", "127.0.0.1")
                services = json.loads(json.dumps(self.server.data["Services"]))
                for countries in services.values():
                    for servers in countries.values():
                        for server in servers:
                            if server.get("ProfileUrl", "").startswith("/"):
                                server["ProfileUrl"] = base + server["ProfileUrl"][1:]
                return self.answer(200, json.dumps({
                    "Settings": self.server.data["Settings"],
                    "Services": services,
                    "User": {"Username": form["Username"], "ExpiryDate": user["ExpiryDate"]}}))
            if self.path == "/ChangePassword":
                if user and form.get("NewPassword"):
                    user["Password"] = form["NewPassword"]
                    return self.answer(200, "true", "text/plain")
                return self.answer(200, "false", "text/plain")
        self.answer(404, json.dumps({"Error": "Not Found"}))

    def do_GET(self):
        profile = self.server.data["Profiles"].get(self.path[len("/Profiles/"):]) \
            if self.path.startswith("/Profiles/") else None
        if profile is None:
            return self.answer(404, json.dumps({"Error": "Not Found"}))
        self.answer(200, profile, "application/x-openvpn-profile")


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=18080)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    with open(args.data) as data:
        server.data = json.load(data)
    print("Serving on http://127.0.0.1:%d/" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
