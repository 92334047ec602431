#!/usr/bin/env python3
"""Stand-in for the app's sync server (not the real one): takes POST /api/sensor-data with
{"readings": [...]}, stores each reading in a SQLite file and answers
{"success": true, "message": ..., "inserted_count": N}. Standard library only.
Usage: python3 stubs/sync_server.py [--host 127.0.0.1] [--port 8000] [--db stubs/readings.db]"""
import argparse
import json
import sqlite3
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PATH = "/api/sensor-data"


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != PATH:
            return self.answer(404, {"success": False, "message": "Not found", "error": f"no route {self.path}"})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"null")
            readings = body.get("readings") if isinstance(body, dict) else None
            if not isinstance(readings, list):
                raise ValueError('"readings" must be a list')
        except ValueError as e:
            return self.answer(400, {"success": False, "message": "Bad request", "error": str(e)})
        rows = [(r.get("device_id"), r.get("data_type"), r.get("timestamp"), json.dumps(r))
                for r in readings if isinstance(r, dict)]
        with sqlite3.connect(self.server.db) as db:
            db.executemany("INSERT INTO readings (device_id, data_type, timestamp, reading) VALUES (?, ?, ?, ?)", rows)
        self.answer(200, {"success": True, "message": f"Stored {len(rows)} readings", "inserted_count": len(rows)})

    def answer(self, status, reply):
        data = json.dumps(reply).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8000)
    parser.add_argument("--db", default="stubs/readings.db")
    args = parser.parse_args()
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.db = args.db
    with sqlite3.connect(args.db) as db:
        db.execute("CREATE TABLE IF NOT EXISTS readings (id INTEGER PRIMARY KEY, device_id TEXT,"
                   " data_type TEXT, timestamp INTEGER, reading TEXT)")
    print(f"Sync server stand-in on http://{args.host}:{args.port}{PATH}, storing in {args.db}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
