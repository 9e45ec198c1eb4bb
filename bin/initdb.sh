#!/bin/sh
# Creates/updates the database, its user and tables (see DBConfig):
#   bin/initdb.sh -tables=tca [-rootUser=USER -rootPass=PASS] [-createSysAdmin]
GTS_HOME="${GTS_HOME:-$(cd "$(dirname "$0")/.." && pwd)}"
export GTS_HOME
exec java -cp "$GTS_HOME/build/lib/*" org.valletia.db.DBConfig -initTables "$@"
