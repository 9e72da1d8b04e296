#!/bin/bash
# Arranca el applet en la página stand-in (standin.Page), después de la impresora
# (stubs/impresora.sh) y de la sede de la DGT y los distintivos (standin.DgtSite). Las llamadas de
# la página se leen de la entrada estándar. Sin pantalla ($DISPLAY), las ventanas van a un Xvfb.
set -e
cd "$(dirname "$0")/.."
bash stubs/impresora.sh >&2
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath >&2
CP=target/classes:$(cat target/classpath)
java -cp "$CP" standin.DgtSite >&2 &
trap "kill $!" EXIT
for i in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/9443) 2>/dev/null && break; sleep 0.2; done
RUN="xvfb-run -a"
[ -z "$DISPLAY" ] || RUN=
$RUN java @stubs/jvm.options -cp "$CP" standin.Page
