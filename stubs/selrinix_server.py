# Stand-in for the Selrinix web server, which can't be had here: it answers only POST /api/confirm,
# the call that ConfirmActionReceiver makes when a meeting-confirmation button is tapped.
# Run: python3 stubs/selrinix_server.py [port], on server.url's port (8765).
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            body = {}
        ok = (self.path == "/api/confirm" and isinstance(body, dict) and body.get("request_id")
              and body.get("action") in ("accept", "decline") and body.get("action_token"))
        if ok:
            print("confirm", body["request_id"], body["action"], flush=True)
        self.send_response(200 if ok else 400)
        self.end_headers()


HTTPServer(("localhost", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler).serve_forever()
