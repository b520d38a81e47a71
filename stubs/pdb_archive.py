#!/usr/bin/env python3
"""pdb_archive.py: a stand-in for the RCSB FTP archive of PDB files
(ftp://ftp.rcsb.org/pub/pdb/data/structures/divided/pdb/<xx>/pdb<id>.ent.Z), written for this
project. It is an HTTP proxy on localhost only, reached by Java through the system properties
ftp.proxyHost/ftp.proxyPort, which then sends "GET ftp://ftp.rcsb.org/pub/... HTTP/1.1".

    python3 stubs/pdb_archive.py [PORT [FOLDER]]     (default 8021 and data/pdb beside it)

It answers such a request with the PDB file <ID>.pdb of FOLDER (the ID in any case),
.Z-compressed with Debian's ncompress (`compress -c -f`, -f also for a file it can't shrink),
and with 404 for an ID FOLDER doesn't hold or any other request.
"""
import os
import re
import subprocess
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8021
FOLDER = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data', 'pdb')
REQUEST = re.compile(r'^ftp://ftp\.rcsb\.org/pub/pdb/data/structures/divided/pdb/(\w\w)/pdb(\w{4})\.ent\.Z$', re.I)


def pdb_file(pdb_id):
    """The file of FOLDER named <ID>.pdb, whatever the case of name and extension, or None."""
    for name in sorted(os.listdir(FOLDER)):
        if name.lower() == pdb_id.lower() + '.pdb':
            return os.path.join(FOLDER, name)
    return None


class Archive(BaseHTTPRequestHandler):
    def do_GET(self):
        match = REQUEST.match(self.path)
        path = None
        if match and match.group(1).lower() == match.group(2)[1:3].lower():
            path = pdb_file(match.group(2))
        if path is None:
            self.send_error(404, 'no such file in the archive')
            return
        with open(path, 'rb') as pdb:
            body = subprocess.run(['compress', '-c', '-f'], stdin=pdb, stdout=subprocess.PIPE, check=True).stdout
        self.send_response(200)
        self.send_header('Content-Type', 'application/octet-stream')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    print('PDB archive stand-in on localhost:%d, files from %s' % (PORT, FOLDER), flush=True)
    ThreadingHTTPServer(('127.0.0.1', PORT), Archive).serve_forever()
