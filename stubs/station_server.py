#!/usr/bin/env python3
"""Stand-in for the radios' station servers (SHOUTcast) and podcast hosts, on localhost:8000.

It serves from station-data/ beside this file:
- /stream/<station>: the station's live stream: the MP3 files of station-data/stations/<station>/, played
  in a loop at their own bitrate for as long as the listener stays; a file's name is its song title;
- /7.html: the SHOUTcast status line of what it is streaming: listeners connected now, stream status,
  peak listeners, max listeners, unique listeners (addresses) now, bitrate and song title (those of the
  newest listener's station, else of the last stream played);
- any other path: a file of station-data/, such as podcasts/<name>/feed.xml and the episodes it names.

Start: python3 stubs/station_server.py
"""
import functools
import os
import threading
import time
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "station-data")
MAX_LISTENERS = 32
# Layer III bitrates in kbps by bitrate index: MPEG-1, then MPEG-2 and 2.5.
KBPS = ([0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320],
        [0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160])

lock = threading.Lock()
listeners = {}  # handler -> [address, song title, kbps], oldest first
peak = 0
last = ["", 0]  # song title and kbps of the last stream played


def frames(path):
    """The MPEG audio frames of an MP3 file, without its ID3 tags."""
    with open(path, "rb") as f:
        data = f.read()
    if data[:3] == b"ID3":
        data = data[10 + (data[6] << 21 | data[7] << 14 | data[8] << 7 | data[9]):]
    return data[:-128] if data[-128:-125] == b"TAG" else data


def bitrate(data):
    """The bitrate in kbps that the first frame header gives."""
    return KBPS[0 if (data[1] >> 3) & 3 == 3 else 1][data[2] >> 4]


class Handler(SimpleHTTPRequestHandler):
    def do_GET(self):
        path = self.path.split("?")[0]
        if path == "/7.html":
            self.status()
        elif path.startswith("/stream/"):
            self.stream(os.path.join(DATA, "stations", os.path.basename(path)))
        else:
            super().do_GET()

    def status(self):
        with lock:
            now = list(listeners.values())
            title, kbps = now[-1][1:] if now else last
            online = int(any(os.listdir(os.path.join(DATA, "stations"))))
            line = "%d,%d,%d,%d,%d,%d,%s" % (len(now), online, peak, MAX_LISTENERS,
                                             len({a for a, _, _ in now}), kbps, title)
        body = ("<html><body>%s</body></html>" % line).encode()
        self.send_response(200)
        self.send_header("Content-Type", "text/html")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def stream(self, folder):
        global peak
        songs = sorted(f for f in os.listdir(folder) if f.endswith(".mp3")) if os.path.isdir(folder) else []
        if not songs:
            return self.send_error(404, "No such station")
        with lock:
            full = len(listeners) >= MAX_LISTENERS
            if not full:
                listeners[self] = [self.client_address[0], "", 0]
                peak = max(peak, len(listeners))
        if full:
            return self.send_error(503, "Server full")
        try:
            self.send_response(200)
            self.send_header("Content-Type", "audio/mpeg")
            self.end_headers()
            due = time.monotonic() - 1  # the first second goes out at once, to fill the player's buffer
            while True:
                for song in songs:
                    data = frames(os.path.join(folder, song))
                    kbps = bitrate(data)
                    with lock:
                        listeners[self][1:] = [song[:-4], kbps]
                        last[:] = [song[:-4], kbps]
                    rate = kbps * 1000 // 8  # bytes a second
                    for i in range(0, len(data), rate // 4):
                        chunk = data[i:i + rate // 4]
                        self.wfile.write(chunk)
                        due += len(chunk) / rate
                        time.sleep(max(0.0, due - time.monotonic()))
        except OSError:
            pass  # the listener left
        finally:
            with lock:
                listeners.pop(self, None)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("localhost", 8000), functools.partial(Handler, directory=DATA))
    print("Station server on http://localhost:8000/ serving", DATA)
    server.serve_forever()
