#!/bin/sh
# tomcat.sh startup|shutdown: starts/stops Tomcat with $CATALINA_HOME/bin/startup.sh or shutdown.sh
# (CATALINA_BASE, if set, is passed on; the PID file lets shutdown stop a Tomcat without a shutdown port)
if [ -z "$CATALINA_HOME" ]; then
    echo "CATALINA_HOME is not set"; exit 1
fi
export CATALINA_PID="${CATALINA_PID:-${CATALINA_BASE:-$CATALINA_HOME}/logs/catalina.pid}"
case "$1" in
    startup|shutdown) exec "$CATALINA_HOME/bin/$1.sh" ;;
    *) echo "Usage: $0 startup|shutdown"; exit 1 ;;
esac
