#!/usr/bin/env python3
"""Stand-in for the remote side of the app's playlists, which cannot be had here.

Serves the files under stubs/media/ on http://localhost:8765/: the .pls and .m3u playlists that
the screens' track arrays name, and the audio files those playlists list.
Run: python3 stubs/server.py [port]
"""
import functools
import http.server
import os
import sys

MEDIA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'media')


class Handler(http.server.SimpleHTTPRequestHandler):
    extensions_map = dict(http.server.SimpleHTTPRequestHandler.extensions_map,
                          **{'.mp3': 'audio/mpeg', '.pls': 'audio/x-scpls', '.m3u': 'audio/x-mpegurl'})


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = http.server.ThreadingHTTPServer(('localhost', port), functools.partial(Handler, directory=MEDIA))
    print('Serving %s on http://localhost:%d/' % (MEDIA, port), flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
