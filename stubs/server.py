#!/usr/bin/env python3
"""Stand-in for the app's backend server, which cannot be had.

It serves the backend's contract (endpoints 1 to 7) from a JSON data file,
on 127.0.0.1 only, with Python 3.11 and its standard library alone. Start it with

    python3 stubs/server.py --port 8080 --data stubs/sample-data.json

(--port 0 picks a free port). It prints one line "listening on http://127.0.0.1:PORT" once ready.
Point the app at it by making Global.HTTP_SERVER "http://127.0.0.1:PORT".

Data file: {"app_id": 1, "countries": [...], "cities": [...], "venues": [...], "coupons": [...],
"offers": [...], "events": [...], "contests": [...]}, records in the contract's field names, plus a
secret "code" (null or a string) on coupons and contests and an optional "limit_counter" on coupons.
The file may be edited while the server runs: it is re-read when its mtime changes, and
index/lastupdate then reports what changed. Images are served from <data dir>/uploads/.
Counters, statistics and registrations live in memory only.
"""
import argparse
import json
import os
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

# kind -> (key in the data file, id field, key in the lastupdate reply, fields sent to the app)
KINDS = {
    "country": ("countries", "country_id", "country", ["country_id", "name"]),
    "city": ("cities", "city_id", "city", ["city_id", "country_id", "name"]),
    "venue": ("venues", "venue_id", "venues", [
        "venue_id", "user_id", "address", "venue_category_id", "description", "email", "facebook",
        "icon", "lat", "lng", "name", "phone", "twitter", "type", "website", "zip", "city_id",
        "disabled"]),
    "coupon": ("coupons", "coupon_id", "coupons", [
        "coupon_id", "venue_id", "expiration_datetime", "description", "deal", "image", "limit",
        "electronic", "name", "request_code", "currency", "amount", "percentage", "location",
        "location_description"]),
    "offer": ("offers", "offer_id", "offers", [
        "offer_id", "venue_id", "name", "expiration_datetime", "description", "deal", "currency",
        "price", "discounted_price", "image", "location", "location_description"]),
    "event": ("events", "event_id", "events", [
        "event_id", "venue_id", "name", "event_datetime", "category_id", "expiration_datetime",
        "description", "deal", "flyer", "discount_type", "discount_description",
        "discount_percentage", "website", "special_guest", "location", "location_description"]),
    "contest": ("contests", "contest_id", "contests", [
        "contest_id", "venue_id", "expiration_datetime", "name", "description", "deal", "image",
        "sponsor", "prize", "url", "request_code", "location", "location_description"]),
}
DELETED_KEYS = {"coupon": "deletedCoupons", "event": "deletedEvents", "offer": "deletedOffers",
                "contest": "deletedContests"}
# The app reads these with getInt (a null there makes it skip the item) ...
INT_FIELDS = {"country_id", "city_id", "venue_id", "user_id", "venue_category_id", "disabled",
              "coupon_id", "offer_id", "event_id", "contest_id", "deal", "limit", "electronic",
              "request_code", "category_id"}
# ... these it checks with isNull; every other field is read with getString, which turns a null
# into the text "null", so a missing or null one is sent as "" (discount_type as "no_discount": an
# event without one has no discount).
NULLABLE = {"currency", "amount", "percentage", "location", "discount_percentage"}
STRING_DEFAULTS = {"discount_type": "no_discount"}
PERSON_FIELDS = ("first_name", "last_name", "email", "birth_date", "phone", "address", "city",
                 "zip", "country")
STAT_KINDS = ("venue", "coupon", "offer", "contest", "event")  # the app's lowercased class names
IMAGE_TYPES = {".png": "image/png", ".jpg": "image/jpeg", ".jpeg": "image/jpeg", ".gif": "image/gif"}
ERROR = {"result": "error"}


def now_ms():
    return int(time.time() * 1000)


def to_int(value, default=0):
    try:
        return int(value)
    except (TypeError, ValueError):
        return default


def secret(rec):
    """The item's code, or None when it needs none."""
    code = rec.get("code")
    return None if code is None or str(code) == "" else str(code)


def wrong_code(rec, code):
    """True when the item needs a code and code is not it."""
    return secret(rec) is not None and code != secret(rec)


class Store:
    """The data file's items with the time each last changed, plus the in-memory state."""

    def __init__(self, path):
        self.path = os.path.abspath(path)
        self.dir = os.path.dirname(self.path)
        self.lock = threading.Lock()
        self.stamp = None
        self.app_id = None
        self.items = {kind: {} for kind in KINDS}    # id -> {"rec": record, "t": changed ms}
        self.deleted = {kind: {} for kind in KINDS}  # id -> (last record, removed ms)
        self.counters = {}                           # coupon id -> [limit_counter, changed ms]
        self.favourites = {kind: {} for kind in STAT_KINDS}  # id -> total
        self.stats = []
        self.registrations = []
        self.refresh()
        if self.stamp is None:
            raise SystemExit("cannot read a valid data file at %s" % self.path)

    def refresh(self):
        """Re-reads the data file when it changed; a broken file is ignored until fixed."""
        try:
            st = os.stat(self.path)
            stamp = (st.st_mtime_ns, st.st_size)
            if stamp == self.stamp:
                return
            with open(self.path, encoding="utf-8") as f:
                data = json.load(f)
            app_id = data["app_id"]
            fresh = {kind: {int(r[idf]): r for r in data.get(key) or []}
                     for kind, (key, idf, _, _) in KINDS.items()}
        except (OSError, ValueError, KeyError, TypeError, AttributeError) as e:
            print("data file not (re)loaded: %r" % e, file=sys.stderr, flush=True)
            return
        now = now_ms()
        self.stamp, self.app_id = stamp, app_id
        for kind, records in fresh.items():
            old = self.items[kind]
            for i, rec in records.items():
                prev = old.get(i)
                unchanged = prev is not None and prev["rec"] == rec
                records[i] = {"rec": rec, "t": prev["t"] if unchanged else now}
                self.deleted[kind].pop(i, None)
                if kind == "coupon":  # the counter restarts from the file when the file's changes
                    counter = to_int(rec.get("limit_counter"))
                    if prev is None or to_int(prev["rec"].get("limit_counter")) != counter:
                        self.counters[i] = [counter, now]
            for i in old.keys() - records.keys():
                self.deleted[kind][i] = (old[i]["rec"], now)
            self.items[kind] = records

    @staticmethod
    def public(kind, rec):
        """The record as the app gets it: the contract's fields only, never the code."""
        out = {}
        for field in KINDS[kind][3]:
            value = (1 if secret(rec) else 0) if field == "request_code" else rec.get(field)
            if value is None and field not in NULLABLE:
                value = 0 if field in INT_FIELDS else STRING_DEFAULTS.get(field, "")
            out[field] = value
        return out

    def last_update(self, ms):
        # Inclusive (>=): an item changed at t reaches every request with ms < t, and one sent
        # twice when ms == t does no harm.
        out = {}
        for kind, (_, _, reply_key, _) in KINDS.items():
            sent = [self.public(kind, e["rec"]) for e in self.items[kind].values() if e["t"] >= ms]
            if kind == "venue":  # a removed venue is sent disabled, which deletes it in the app
                sent += [dict(self.public(kind, rec), disabled=1)
                         for rec, t in self.deleted[kind].values() if t >= ms]
            if sent:
                out[reply_key] = sent
            if kind == "coupon":
                limited = [{"coupon_id": i, "limit_counter": self.counters[i][0]}
                           for i, e in self.items[kind].items()
                           if to_int(e["rec"].get("limit")) > 0
                           and max(e["t"], self.counters[i][1]) >= ms]
                if limited:
                    out["limitedCoupons"] = limited
        for kind, key in DELETED_KEYS.items():
            gone = sorted(i for i, (_, t) in self.deleted[kind].items() if t >= ms)
            if gone:
                out[key] = gone
        return out

    def statistics(self):
        return {kind + "s": [{kind + "_id": i, "total": n} for i, n in sorted(totals.items())]
                for kind, totals in self.favourites.items()}

    def add_statistics(self, body):
        if not isinstance(body, dict) or not isinstance(body.get("data"), list):
            return None
        received = 0
        for entry in body["data"]:
            try:
                kind, item_id = str(entry["type"]).lower(), int(entry["idType"])
                action = int(entry["action"])
            except (KeyError, TypeError, ValueError):
                continue
            self.stats.append({"uuid": body.get("uuid"), "type": kind, "idType": item_id,
                               "date": entry.get("date"), "action": action})
            received += 1
            if kind in self.favourites and action in (1, 2):  # 3 (discount used) is not counted
                totals = self.favourites[kind]
                totals[item_id] = max(0, totals.get(item_id, 0) + (1 if action == 1 else -1))
        return {"result": "ok", "received": received}

    def take_number(self, coupon_id, code):
        """Hands out the next personal number of a limited coupon."""
        entry = self.items["coupon"].get(coupon_id)
        limit = to_int(entry["rec"].get("limit")) if entry else 0
        if limit <= 0:
            return ERROR
        if wrong_code(entry["rec"], code):
            return {"result": "wrong_code"}
        counter = self.counters[coupon_id]
        if counter[0] >= limit:
            return {"result": "soldout"}
        counter[0] += 1
        counter[1] = now_ms()
        return {"result": "ok", "limit": counter[0]}

    def check_code(self, kind, item_id, code):
        entry = self.items.get(kind.lower(), {}).get(item_id) if kind in ("Coupon", "Contest") else None
        if entry is None:
            return ERROR
        return {"result": "ok" if code == secret(entry["rec"]) else "wrong_code"}

    def register(self, body):
        if not isinstance(body, dict) or str(body.get("app_id")) != str(self.app_id):
            return ERROR
        if any(body.get(f) is None or str(body[f]).strip() == "" for f in PERSON_FIELDS):
            return ERROR
        kind, item_id = str(body.get("type")), to_int(body.get("id"), None)
        entry = self.items.get(kind, {}).get(item_id) if kind in ("coupon", "contest") else None
        if entry is None:
            return ERROR
        code = None if body.get("code") is None else str(body["code"])
        if kind == "coupon":
            result = self.take_number(item_id, code)
        elif wrong_code(entry["rec"], code):
            result = {"result": "wrong_code"}
        else:
            result = {"result": "ok"}
        if result.get("result") == "ok":
            self.registrations.append(dict({f: body[f] for f in PERSON_FIELDS},
                                           uuid=body.get("uuid"), type=kind, id=item_id,
                                           number=result.get("limit"), time=now_ms()))
        return result


def match(parts, pattern):
    """The values of the * segments when parts fit pattern (a trailing slash is allowed)."""
    pat = pattern.split("/")
    for cand in (parts, parts[:-1] if parts and parts[-1] == "" else None):
        if cand is not None and len(cand) == len(pat) and \
                all(p == "*" or p == c for p, c in zip(pat, cand)):
            return [c for p, c in zip(pat, cand) if p == "*"]
    return None


class Handler(BaseHTTPRequestHandler):
    store = None  # set in main

    def send(self, status, body, content_type="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def parts(self):
        return [unquote(p) for p in urlsplit(self.path).path.split("/")[1:]]

    def do_GET(self):
        parts = self.parts()
        if parts[:1] == ["uploads"]:
            return self.image(parts[1:])
        self.handle_json(self.get, parts)

    def do_POST(self):
        length = to_int(self.headers.get("Content-Length"))
        raw = self.rfile.read(length) if length > 0 else b""
        try:
            body = json.loads(raw.decode("utf-8"))
        except ValueError:
            body = ValueError
        self.handle_json(self.post, self.parts(), body)

    def handle_json(self, route, *args):
        try:
            with self.store.lock:
                self.store.refresh()
                status, reply = route(*args)
        except Exception as e:  # a bug must not leave the app without an answer
            print("error: %r" % e, file=sys.stderr, flush=True)
            status, reply = 500, ERROR
        self.send(status, reply)

    def app_ok(self, app_id):
        return app_id == str(self.store.app_id)

    def get(self, parts):
        s = self.store
        if (m := match(parts, "w-s5/index/lastupdate/*/app_id/*")) is not None:
            ms = to_int(m[0], None)
            return 200, s.last_update(ms) if ms is not None and self.app_ok(m[1]) else ERROR
        if (m := match(parts, "w-s5/statistics/app_id/*")) is not None:
            return 200, s.statistics() if self.app_ok(m[0]) else ERROR
        m = match(parts, "w-s5/request-limited-coupon/id/*/app_id/*") or \
            match(parts, "w-s5/request-limited-coupon/id/*/app_id/*/code/*")
        if m is not None:
            code = m[2] if len(m) > 2 and m[2] != "" else None
            return 200, s.take_number(to_int(m[0], None), code) if self.app_ok(m[1]) else ERROR
        if (m := match(parts, "w-s5/check-code/type/*/id/*/app_id/*/code/*")) is not None:
            return 200, s.check_code(m[0], to_int(m[1], None), m[3]) if self.app_ok(m[2]) else ERROR
        return 404, ERROR

    def post(self, parts, body):
        if match(parts, "w-s5/statistic") is not None:
            reply = None if body is ValueError else self.store.add_statistics(body)
            return (400, ERROR) if reply is None else (200, reply)
        if match(parts, "w-s5/registration") is not None:
            return (400, ERROR) if body is ValueError else (200, self.store.register(body))
        return 404, ERROR

    def image(self, segments):
        """/uploads/<user_id>/<kind>/<size>/<file> from <data dir>/uploads/."""
        path = os.path.join(self.store.dir, "uploads", *segments)
        ok = len(segments) == 4 and all(s not in ("", ".", "..") and "/" not in s and "\\" not in s
                                        for s in segments)
        if not ok or not os.path.isfile(path):
            return self.send(404, ERROR)
        with open(path, "rb") as f:
            data = f.read()
        ext = os.path.splitext(path)[1].lower()
        self.send(200, data, IMAGE_TYPES.get(ext, "application/octet-stream"))


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the app's backend server.")
    parser.add_argument("--port", type=int, default=8080, help="port on 127.0.0.1 (0: any free one)")
    parser.add_argument("--data", required=True, help="path to the data file (JSON)")
    args = parser.parse_args()
    Handler.store = Store(args.data)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
