#!/bin/sh
# Stand-in for the channels' stream servers, which can't be had here: serves, on 127.0.0.1:8000
# only, live HLS streams made by ffmpeg from its test source. live/ and live2/ keep advancing,
# master.m3u8 leads to live/, frozen/ is a playlist that stops advancing, dead/ is not served.
set -e
cd "$(dirname "$0")"
rm -rf www && mkdir -p www/live www/live2 www/frozen && cd www
printf '#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlive/index.m3u8\n' > master.m3u8
trap 'kill 0' EXIT INT TERM
HLS="-loglevel error -f lavfi -i testsrc -g 50 -f hls -hls_time 2 -hls_list_size 5"
ffmpeg -re $HLS -hls_flags delete_segments live/index.m3u8 &
ffmpeg -re $HLS -hls_flags delete_segments live2/index.m3u8 &
ffmpeg $HLS -t 10 -hls_flags omit_endlist frozen/index.m3u8
python3 -m http.server 8000 --bind 127.0.0.1
