# Stands in for the app's API server and its S3-style file-upload service.
# Keeps tasks and uploaded files in memory. Run: python3 stubs/server.py [PORT]
import json, mimetypes, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

TASKS, FILES, LOCK = {}, {}, threading.Lock()


class Err(Exception):
    pass


def strlist(v):
    if isinstance(v, str):
        try:
            j = json.loads(v)
        except ValueError:
            j = None
        v = j if isinstance(j, list) else [v] if v else []
    return [str(x) for x in (v if isinstance(v, list) else [v]) if x is not None]


def norm_field(f):
    f = dict(f) if isinstance(f, dict) else {"label": str(f)}
    f["data"] = strlist(f.get("data"))
    f["required"] = int(str(f.get("required")) in ("1", "true"))
    cap = f.get("caption")
    f["caption"] = [c for c in cap if isinstance(c, dict)] if isinstance(cap, list) else []
    return f


def completed(t):
    return str(t.get("job_status")) in ("2", "3")


def task(jid, create=False):
    t = TASKS.get(str(jid)) or {"job_id": jid, "job_status": 0, "custom_field": []}
    return TASKS.setdefault(str(jid), t) if create else t


def need(b, *keys):
    for k in keys:
        if b.get(k) in (None, ""):
            raise Err(400, k + " missing")


def edit_task(b):
    b.pop("access_token", None)
    need(b, "job_id")
    cf = b.get("custom_field")
    if cf is not None:
        cf = json.loads(cf or "[]") if isinstance(cf, str) else cf
        b["custom_field"] = [norm_field(f) for f in cf]
    t = TASKS[str(b["job_id"])] = {**task(b["job_id"]), **b}
    return "Task updated", t


def edit_multiple(b):
    ups = []
    for key, fields in (("pickups", {"job_pickup_datetime": "time"}),
                        ("deliveries", {"job_delivery_datetime": "time"}),
                        ("appointments", {"job_pickup_datetime": "start_time",
                                          "job_delivery_datetime": "end_time"})):
        items = b.get(key) or []
        for e in json.loads(items) if isinstance(items, str) else items:
            need(e, "job_id")
            ups.append((e["job_id"], {k: e.get(s) for k, s in fields.items()}))
    if any(completed(task(j)) for j, _ in ups):
        raise Err(409, "Task already completed")
    done = []
    for j, u in ups:
        task(j, True).update(u, reschedule_reason=b.get("reschedule_reason"))
        done += [j] * (j not in done)
    return "Tasks rescheduled", done


def update_custom(b):
    need(b, "job_id", "label")
    t, label = task(b["job_id"], True), b["label"]
    if completed(t):
        raise Err(409, "Task already completed")
    fields = t.setdefault("custom_field", [])
    old = next((x for x in fields if x.get("label") == label), None)
    f = norm_field(old or {"label": label})
    if b.get("status") == "delete":
        v = b.get("data")
        if v in f["data"]:
            f["data"].remove(v)
        f["caption"] = [c for c in f["caption"] if c.get("image_url") != v]
    else:
        urls, caps = b.get("custom_url") or [], b.get("caption") or []
        urls, caps = [urls] if isinstance(urls, str) else urls, [caps] if isinstance(caps, str) else caps
        for i, u in enumerate(urls):
            if u:
                f["data"].append(str(u))
                if i < len(caps) and caps[i]:
                    f["caption"].append({"image_url": u, "caption_data": caps[i]})
    if f["required"] and not f["data"]:
        raise Err(422, "Mandatory fields missing")
    i = fields.index(old) if old else len(fields)
    fields[i:i + 1] = [f]
    return "Custom field updated", {"label": label, "fleet_data": f["data"]}


ROUTES = {"/edit_task": edit_task, "/edit_multiple_tasks": edit_multiple,
          "/update_custom_fields": update_custom}


class H(BaseHTTPRequestHandler):
    def log_message(self, *a):
        pass

    def send(self, http, body, ctype="application/json"):
        self.send_response(http)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def reply(self, code, msg, data={}, http=200):
        self.send(http, json.dumps({"status": code, "message": msg, "data": data}).encode())

    def body(self):
        return self.rfile.read(int(self.headers["Content-Length"] or 0))

    def parts(self, prefix):
        p = urlsplit(self.path).path
        return [unquote(x) for x in p[len(prefix):].split("/")] if p.startswith(prefix) else []

    def do_POST(self):
        fn = ROUTES.get(urlsplit(self.path).path)
        if not fn:
            return self.reply(404, "Not found", {}, 404)
        raw = self.body().decode("utf-8", "replace")
        try:
            if "urlencoded" in (self.headers["Content-Type"] or ""):
                b = {k: v[0] if len(v) == 1 else v for k, v in parse_qs(raw).items()}
            else:
                b = json.loads(raw or "{}")
            with LOCK:
                self.reply(200, *fn(b))
        except Err as e:
            self.reply(*e.args)
        except (ValueError, TypeError, AttributeError):
            self.reply(400, "invalid request")

    def do_GET(self):
        p, f = self.parts("/tasks/"), self.parts("/files/")
        if len(p) == 1:
            with LOCK:
                t = TASKS.get(p[0])
                return self.reply(200, "OK", t) if t else self.reply(404, "Task not found", {}, 404)
        if tuple(f) in FILES:
            return self.send(200, FILES[tuple(f)], mimetypes.guess_type(f[1])[0] or "application/octet-stream")
        self.reply(404, "Not found", {}, 404)

    def do_PUT(self):
        p = self.parts("/upload/")
        if not p:
            return self.reply(404, "Not found", {}, 404)
        data = self.body()
        if len(p) != 2 or any(not x or ".." in x or "/" in x for x in p):
            return self.reply(400, "invalid name")
        if not data:
            return self.reply(400, "empty file")
        FILES[tuple(p)] = data
        host = self.headers["Host"] or "localhost:%d" % self.server.server_address[1]
        self.reply(200, "Uploaded", {"url": "http://%s/files/%s/%s" % (host, quote(p[0]), quote(p[1]))})


if __name__ == "__main__":
    srv = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), H)
    print("Listening on http://localhost:%d/" % srv.server_address[1], flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
