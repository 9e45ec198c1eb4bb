#!/bin/sh
# loadSampleData.sh: (re)loads the 'demo' sample data (sampleData/sampleData.sql) into the database
# configured in config.conf (db.sql.*), with the MariaDB client. Run bin/initdb.sh first.
GTS_HOME="$(cd "$(dirname "$0")/.." && pwd)"
conf() { v="$(sed -n "s/^$1=//p" "$GTS_HOME/config.conf" | tail -n 1)"; echo "${v:-$2}"; }
DB_NAME="$(conf db.sql.dbname gts)"
echo "Loading sample data into database '$DB_NAME' ..."
MYSQL_PWD="$(conf db.sql.password gts)" mysql --protocol=TCP -h "$(conf db.sql.host localhost)" -P "$(conf db.sql.port 3306)" \
    -u "$(conf db.sql.user gts)" "$DB_NAME" < "$GTS_HOME/sampleData/sampleData.sql" || exit 1
echo "Loaded: account 'demo' (user 'admin'), devices 'demo1' (tzavl05) and 'demo2' (tzavl08), geozone 'office', 6 events"
