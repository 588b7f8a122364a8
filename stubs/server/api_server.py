#!/usr/bin/env python3
"""Small working replacement for the web APIs the app calls: Mapbox directions and forward/reverse
geocoding (answers computed from the request and places.json) and the Supabase REST table upsert
(keeps what it is sent). Usage: python3 stubs/server/api_server.py [port]  (default 8765, 127.0.0.1)."""
import json, math, os, sys, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PLACES = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "places.json"), encoding="utf-8"))
TABLES = {}


def meters(a, b):
    (lng1, lat1), (lng2, lat2) = a, b
    p1, p2 = math.radians(lat1), math.radians(lat2)
    h = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(h))


def feature(p):
    return {"id": "poi." + str(PLACES.index(p)), "text": p["name"], "address": p.get("address", ""),
            "center": [p["lng"], p["lat"]], "place_name": ", ".join([p["name"], p["district"], "Lima", "Perú"]),
            "context": [{"id": "neighborhood.1", "text": p["district"]}, {"id": "place.1", "text": "Lima"},
                        {"id": "region.1", "text": "Lima"}, {"id": "country.1", "text": "Perú"}]}


def geocode(query, args):
    parts = query.split(",")
    try:
        lng, lat = float(parts[0]), float(parts[1])
        near = sorted(PLACES, key=lambda p: meters((lng, lat), (p["lng"], p["lat"])))
        return {"type": "FeatureCollection", "features": [feature(p) for p in near[:1]]}
    except (ValueError, IndexError):
        pass
    words = query.lower().split()
    found = [p for p in PLACES if all(w in (p["name"] + " " + p["district"]).lower() for w in words)]
    if "bbox" in args:
        w, s, e, n = map(float, args["bbox"].split(","))
        found = [p for p in found if w <= p["lng"] <= e and s <= p["lat"] <= n]
    if "proximity" in args:
        c = tuple(map(float, args["proximity"].split(",")))
        found.sort(key=lambda p: meters(c, (p["lng"], p["lat"])))
    return {"type": "FeatureCollection", "features": [feature(p) for p in found[:int(args.get("limit", 5))]]}


def directions(coords):
    pts = [tuple(map(float, c.split(","))) for c in coords.split(";")]
    line, dist = [], 0.0
    for a, b in zip(pts, pts[1:]):
        # An L-shaped path (east-west, then north-south) stands in for the streets.
        corner = (b[0], a[1])
        for c, d in [leg for leg in ((a, corner), (corner, b)) if leg[0] != leg[1]]:
            line += [[c[0] + (d[0] - c[0]) * i / 5, c[1] + (d[1] - c[1]) * i / 5] for i in range(5)]
            dist += meters(c, d)
    line.append(list(pts[-1]))
    return {"code": "Ok", "routes": [{"distance": round(dist, 1), "duration": round(dist / 8.0, 1),
                                      "geometry": {"type": "LineString", "coordinates": line}}]}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        args = dict(urllib.parse.parse_qsl(url.query))
        path = urllib.parse.unquote(url.path)
        if path.startswith("/geocoding/v5/mapbox.places/") and path.endswith(".json"):
            return self.answer(200, geocode(path[len("/geocoding/v5/mapbox.places/"):-5], args))
        if path.startswith("/directions/v5/mapbox/"):
            return self.answer(200, directions(path.split("/")[-1]))
        if path.startswith("/rest/v1/"):
            rows = TABLES.get(path[len("/rest/v1/"):], {}).values()
            eq = {k: v[3:] for k, v in args.items() if v.startswith("eq.")}
            return self.answer(200, [r for r in rows if all(str(r.get(k)) == v for k, v in eq.items())])
        self.answer(404, {"message": "Not Found"})

    def do_POST(self):
        path = urllib.parse.urlsplit(self.path).path
        if not path.startswith("/rest/v1/"):
            return self.answer(404, {"message": "Not Found"})
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"[]")
        table = TABLES.setdefault(path[len("/rest/v1/"):], {})
        for row in body if isinstance(body, list) else [body]:
            key = row.get("id", len(table))
            table[key] = {**table.get(key, {}), **row}
        self.answer(201, body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler).serve_forever()
