#!/usr/bin/env bash
# Starts the app as a user would: the stand-in server for its hosts (stubs/cloud_server.py), then
# MainActivity in Robolectric (src/test/kotlin/.../Launcher.kt), which trusts the server's
# certificate, prints the home screen and writes target/home.png. Arguments go to the server,
# e.g. --package target/update-45.apk --version-code 45 to offer an update.
set -euo pipefail
cd "$(dirname "$0")"
dir=target/stub-server
rm -f "$dir/ready"
python3 stubs/cloud_server.py --dir "$dir" "$@" &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for _ in $(seq 100); do
  [ -f "$dir/ready" ] && break
  kill -0 $server 2>/dev/null || { echo "stand-in server did not start" >&2; exit 1; }
  sleep 0.1
done
mvn -q -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dradar.cert="$PWD/$dir/cert.pem"
