/*
 * Entry point that loads database settings from command-line arguments before handing control to
 * Cron.
 */
package org.valletia.extra.servers.cron;

import org.valletia.db.DBConfig;
import org.valletia.extra.util.Cron;

public class Main {

    public static void main(String argv[]) {
        DBConfig.cmdLineInit(argv, false);
        Cron.main(null);
    }

}
