#!/usr/bin/env python3
# Subscription account server stand-in: sub-server.py PORT NODES_FILE UPLOAD DOWNLOAD TOTAL EXPIRE [TITLE]
# answers every GET with NODES_FILE's bytes and the headers subscription-userinfo (EXPIRE in epoch
# seconds) and profile-title.
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
port, nodes, up, down, total, expire = sys.argv[1:7]

class Sub(BaseHTTPRequestHandler):
    def do_GET(self):
        body = open(nodes, 'rb').read()
        self.send_response(200)
        self.send_header('subscription-userinfo', 'upload=%s; download=%s; total=%s; expire=%s' % (up, down, total, expire))
        if len(sys.argv) > 7: self.send_header('profile-title', sys.argv[7])
        self.send_header('Content-Length', str(len(body))); self.end_headers(); self.wfile.write(body)

HTTPServer(('127.0.0.1', int(port)), Sub).serve_forever()
