#!/usr/bin/env python3
"""Stand-in server for com.pelmebex, for this machine only (listens on 127.0.0.1).

It stands in for the app service (https://api.app-service.example/app/...), the ringtone service
(https://api.ringtones.example/app/getRingtone) and a host of public post pages for the Downloader
tab, none of which can be reached here. Point the app at it with the Java system property
-Dpelmebex.api.base=http://127.0.0.1:PORT (utils/HttpUtils); post pages are pasted as URLs.

    python3 stubs/server/server.py PORT [DATA_FILE]

DATA_FILE (default: data.json beside this file) holds every answer: the version info, the
promotion list, the ringtones (page size and entries) and the posts. At start the media they name
are made with ffmpeg in a temporary folder (removed on exit); then the server answers:

    POST /app/sendAccessLog|sendConvertLog|sendDownloadLog|sendErrorLog   JSON log: printed, kept
    POST /app/checkVersion        the data file's "version"
    GET  /app/getPromotion        the data file's "promotion" list
    GET  /app/getRingtone?page=N  page N (from 1) of "ringtones", with size, duration, downloadUrl
    GET  /p/NAME/                 post page with window._sharedData as DownloaderUtils reads it
    GET  /media/FILE              a made media file
    GET  /logs                    the kept logs: [{"endpoint": "sendAccessLog", "log": {...}}, ...]
"""
import html
import json
import os
import shutil
import signal
import subprocess
import sys
import tempfile
import threading
from concurrent.futures import ThreadPoolExecutor
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

LOG_ENDPOINTS = ("sendAccessLog", "sendConvertLog", "sendDownloadLog", "sendErrorLog")
TYPES = {".mp3": "audio/mpeg", ".mp4": "video/mp4", ".jpg": "image/jpeg", ".png": "image/png"}

logs = []
logs_lock = threading.Lock()


def ffmpeg(out, *args):
    subprocess.run(["ffmpeg", "-v", "error", "-y", *args, out], check=True)


def make_media(data, folder):
    """Makes each ringtone's MP3 and each post's video, preview and images (a few ffmpeg at a time)."""
    jobs = []
    for tone in data["ringtones"]:
        tone["file"] = "tone-%d.mp3" % tone["id"]
        jobs.append((tone["file"], "-f", "lavfi", "-i", "sine=frequency=%d" % tone["frequency"],
                     "-t", str(tone["seconds"])))
    for post in data["posts"]:
        name = post["name"]
        if "video" in post:
            v = post["video"]
            jobs.append((name + ".mp4", "-f", "lavfi", "-i", "testsrc=size=%s:rate=25" % v["size"],
                         "-f", "lavfi", "-i", "sine=frequency=%d" % v["frequency"], "-t", str(v["seconds"]),
                         "-pix_fmt", "yuv420p", "-shortest"))
            jobs.append((name + ".jpg", "-f", "lavfi", "-i", "testsrc=size=%s" % v["size"], "-frames:v", "1"))
        for size in post.get("images", []):
            jobs.append(("%s-%s.png" % (name, size), "-f", "lavfi", "-i", "testsrc=size=%s" % size,
                         "-frames:v", "1"))
    with ThreadPoolExecutor(4) as pool:
        list(pool.map(lambda job: ffmpeg(os.path.join(folder, job[0]), *job[1:]), jobs))


def ringtone_entry(tone, base, folder):
    size = os.path.getsize(os.path.join(folder, tone["file"]))
    entry = {k: v for k, v in tone.items() if k not in ("file", "frequency", "seconds")}
    entry["duration"] = "%02d:%02d" % divmod(tone["seconds"], 60)
    entry["fileSize"] = "%.1fKB" % (size / 1024.0)
    entry["downloadUrl"] = base + "/media/" + tone["file"]
    return entry


def post_page(post, base):
    """The page a post host serves: a post with media carries it in window._sharedData."""
    name = post["name"]
    body = "<p>%s</p>\n" % html.escape(post.get("caption", ""))
    if "video" in post:
        w, h = post["video"]["size"].split("x")
        media = {"is_video": True, "video_url": "%s/media/%s.mp4" % (base, name),
                 "display_resources": [{"src": "%s/media/%s.jpg" % (base, name),
                                        "config_width": int(w), "config_height": int(h)}]}
    elif post.get("images"):
        media = {"is_video": False, "display_resources": [
            {"src": "%s/media/%s-%s.png" % (base, name, s), "config_width": int(s.split("x")[0]),
             "config_height": int(s.split("x")[1])} for s in post["images"]]}
    else:
        media = None
    if media is not None:
        shared = {"entry_data": {"PostPage": [{"graphql": {"shortcode_media": media}}]}}
        body += ('<script type="text/javascript">window._sharedData = %s;</script>\n'
                 % json.dumps(shared).replace("</", "<\\/"))
    return "<!DOCTYPE html>\n<html><head><title>%s</title></head><body>\n%s</body></html>\n" % (html.escape(name), body)


def make_handler(data, folder):
    class Handler(BaseHTTPRequestHandler):
        def base(self):
            return "http://" + self.headers.get("Host", "%s:%d" % self.server.server_address)

        def answer(self, code, body, ctype="application/json; charset=utf-8"):
            if isinstance(body, (dict, list)):
                body = json.dumps(body)
            if isinstance(body, str):
                body = body.encode("utf-8")
            self.send_response(code)
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            if self.command != "HEAD":
                self.wfile.write(body)

        def do_POST(self):
            path = urlparse(self.path).path
            raw = self.rfile.read(int(self.headers.get("Content-Length", 0)))
            try:
                posted = json.loads(raw.decode("utf-8"))
            except ValueError:
                return self.answer(400, {"code": 400, "msg": "body is not JSON"})
            endpoint = path.rsplit("/", 1)[-1]
            if path == "/app/checkVersion":
                print("checkVersion", json.dumps(posted), flush=True)
                return self.answer(200, data["version"])
            if path.startswith("/app/") and endpoint in LOG_ENDPOINTS:
                print(endpoint, json.dumps(posted, ensure_ascii=False), flush=True)
                with logs_lock:
                    logs.append({"endpoint": endpoint, "log": posted})
                return self.answer(200, {"code": 200, "msg": "ok"})
            self.answer(404, {"code": 404, "msg": "no such endpoint"})

        def do_GET(self):
            url = urlparse(self.path)
            path = url.path
            if path == "/app/getPromotion":
                return self.answer(200, data["promotion"])
            if path == "/app/getRingtone":
                try:
                    page = int(parse_qs(url.query).get("page", ["1"])[0])
                except ValueError:
                    return self.answer(400, {"code": 400, "msg": "page is not a number"})
                n = data["ringtone_page_size"]
                tones = data["ringtones"][(page - 1) * n:page * n] if page > 0 else []
                return self.answer(200, [ringtone_entry(t, self.base(), folder) for t in tones])
            if path == "/logs":
                with logs_lock:
                    kept = list(logs)
                return self.answer(200, kept)
            if path.startswith("/p/"):
                name = path[3:].strip("/")
                for post in data["posts"]:
                    if post["name"] == name:
                        return self.answer(200, post_page(post, self.base()), "text/html; charset=utf-8")
            if path.startswith("/media/"):
                file = os.path.join(folder, os.path.basename(path))
                if os.path.isfile(file):
                    with open(file, "rb") as f:
                        return self.answer(200, f.read(), TYPES.get(os.path.splitext(file)[1],
                                                                    "application/octet-stream"))
            self.answer(404, "not found\n", "text/plain")

        do_HEAD = do_GET

        def log_message(self, fmt, *args):
            sys.stdout.write("%s %s\n" % (self.log_date_time_string(), fmt % args))
            sys.stdout.flush()

    return Handler


def main():
    if len(sys.argv) < 2:
        sys.exit("usage: server.py PORT [DATA_FILE]")
    port = int(sys.argv[1])
    data_file = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")
    with open(data_file, encoding="utf-8") as f:
        data = json.load(f)
    folder = tempfile.mkdtemp(prefix="pelmebex-server-")
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
    try:
        make_media(data, folder)
        server = ThreadingHTTPServer(("127.0.0.1", port), make_handler(data, folder))
        server.daemon_threads = True
        print("serving on http://127.0.0.1:%d (data %s, media %s)" % (port, data_file, folder), flush=True)
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        shutil.rmtree(folder, ignore_errors=True)


if __name__ == "__main__":
    main()
