#!/bin/sh
# checkInstall.sh [-full]: reports on this installation (org.valletia.tools.CheckInstall)
GTS_HOME="$(cd "$(dirname "$0")/.." && pwd)"; export GTS_HOME
exec java -cp "$GTS_HOME/build/lib/*" org.valletia.tools.CheckInstall -GTS_HOME="$GTS_HOME" "$@"
