#!/bin/bash
# The start: builds the app, starts the licence server's stand-in on loopback (unless
# --no-licence-server is given) and runs the dialer under Robolectric from its launcher.
# usage: ./start.sh OPERATOR_CODE USER PASSWORD [SECONDS] [--no-licence-server]
set -e
cd "$(dirname "$0")"
port=${DIALER_LICENCE_PORT:-47123}
export DIALER_LICENCE_SERVER=127.0.0.1:$port
args=()
stand_in=yes
for a in "$@"; do
    if [ "$a" = "--no-licence-server" ]; then stand_in=no; else args+=("$a"); fi
done
mvn -q -B -Dstyle.color=never test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
if [ $stand_in = yes ]; then
    python3 stubs/licence-server/licence_server.py "$port" &
    stand_in_pid=$!
    trap 'kill $stand_in_pid' EXIT
    sleep 1
fi
java -Djava.library.path=target/native -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:$(cat target/classpath.txt)" \
    com.welrarel.start.StartDialer "${args[@]}" 2> >(grep -v "^Intent = " >&2)
