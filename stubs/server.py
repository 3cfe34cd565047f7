#!/usr/bin/env python3
"""Stand-in for the remote side of the app's playlists and its radio stream, which cannot be had here.

Serves on http://localhost:8765/:
- the files under stubs/media/: the .pls and .m3u playlists that the screens' track arrays name,
  and the audio files those playlists list;
- /stream: a live stream, one of those files played in a loop at its own bitrate;
- /7.html: the stream's one-line status page, "current,status,peak,max,unique,bitrate,title",
  with the listeners connected now and at peak, the listener limit, the number of distinct
  listener addresses, the bitrate and the title of what it streams.
Run: python3 stubs/server.py [port]
"""
import functools
import http.server
import os
import sys
import threading
import time

MEDIA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'media')
STREAM_FILE = os.path.join(MEDIA, '522576', 'track3.mp3')
MAX_LISTENERS = 32
MP3_BITRATES = [0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320]  # MPEG-1 layer III
MP3_BITRATES_LSF = [0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160]  # MPEG-2/2.5 layer III


def read_stream_file(path):
    """The file's audio frames (its ID3 tag left out), bitrate in kbit/s and title (ID3 TIT2)."""
    data = open(path, 'rb').read()
    title = os.path.splitext(os.path.basename(path))[0]
    start = 0
    if data[:3] == b'ID3':
        size = (data[6] << 21) | (data[7] << 14) | (data[8] << 7) | data[9]
        start = 10 + size
        pos = 10
        while pos + 10 <= start:
            frame, length = data[pos:pos + 4], int.from_bytes(data[pos + 4:pos + 8], 'big')
            if frame == b'TIT2' and length > 1:
                encoding, text = data[pos + 10], data[pos + 11:pos + 10 + length]
                title = text.decode('latin-1' if encoding == 0 else 'utf-16' if encoding == 1 else 'utf-8').strip('\0')
            if length == 0:
                break
            pos += 10 + length
    frames = data[start:]
    header = frames[:4]
    version = (header[1] >> 3) & 3
    index = header[2] >> 4
    bitrate = (MP3_BITRATES if version == 3 else MP3_BITRATES_LSF)[index]
    return frames, bitrate, title


class Stream:
    def __init__(self, path):
        self.frames, self.bitrate, self.title = read_stream_file(path)
        self.lock = threading.Lock()
        self.current = 0
        self.peak = 0
        self.addresses = set()

    def join(self, address):
        with self.lock:
            self.current += 1
            self.peak = max(self.peak, self.current)
            self.addresses.add(address)

    def leave(self):
        with self.lock:
            self.current -= 1

    def status(self):
        with self.lock:
            return '%d,1,%d,%d,%d,%d,%s' % (self.current, self.peak, MAX_LISTENERS, len(self.addresses), self.bitrate, self.title)


class Handler(http.server.SimpleHTTPRequestHandler):
    extensions_map = dict(http.server.SimpleHTTPRequestHandler.extensions_map,
                          **{'.mp3': 'audio/mpeg', '.pls': 'audio/x-scpls', '.m3u': 'audio/x-mpegurl'})

    def do_GET(self):
        if self.path == '/7.html':
            body = ('<html><body>%s</body></html>' % self.server.stream.status()).encode('latin-1', 'replace')
            self.send_response(200)
            self.send_header('Content-Type', 'text/html')
            self.send_header('Content-Length', str(len(body)))
            self.end_headers()
            self.wfile.write(body)
        elif self.path == '/stream':
            self.stream()
        else:
            super().do_GET()

    def stream(self):
        stream = self.server.stream
        if stream.current >= MAX_LISTENERS:
            self.send_error(503, 'Server full')
            return
        self.send_response(200)
        self.send_header('Content-Type', 'audio/mpeg')
        self.send_header('icy-name', stream.title)
        self.send_header('icy-br', str(stream.bitrate))
        self.end_headers()
        stream.join(self.client_address[0])
        chunk = max(stream.bitrate * 1000 // 8 // 4, 1)  # a quarter second of audio
        try:
            position = 0
            while True:
                part = stream.frames[position:position + chunk]
                position = (position + chunk) % len(stream.frames)
                self.wfile.write(part)
                self.wfile.flush()
                time.sleep(0.25 * len(part) / chunk)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            stream.leave()


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = http.server.ThreadingHTTPServer(('localhost', port), functools.partial(Handler, directory=MEDIA))
    server.stream = Stream(STREAM_FILE)
    print('Serving %s and a live stream of "%s" on http://localhost:%d/' % (MEDIA, server.stream.title, port), flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
