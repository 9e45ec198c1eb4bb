/*
 * Checks the DCServerConfig rules the device servers rely on, with no database or running server.
 * Settings are put into RTConfig under a server name before the DCServerConfig for that name is
 * built, since each test expects it to pick up those keys.
 */
package org.valletia.opt.servers.tzavl08;

import static org.junit.Assert.*;

import org.junit.Test;
import org.valletia.db.DCServerConfig;
import org.valletia.db.DCServerConfig.CommandProtocol;
import org.valletia.db.tables.EventData;
import org.valletia.util.RTConfig;

/**
*** The settings rules the servers rest on: status-code translation, battery level, analog fields, command table
**/
public class ServerRulesTest
{

    @Test
    public void statusCodeTranslation() {
        // Keys take the form name.statusCode.CODE in hex; a mapping to -1 makes the translation
        // negative.
        RTConfig.setString("rt1.statusCode.F841", "F020");
        RTConfig.setString("rt1.statusCode.F030", "-1");
        DCServerConfig dcs = new DCServerConfig("rt1");
        assertEquals(0xF020, dcs.translateStatusCode(0xF841, 0));
        assertTrue(dcs.translateStatusCode(0xF030, 0xF030) < 0);
        // With no mapping for 0xF123 the result is 0xF123, which is also the second argument here.
        assertEquals(0xF123, dcs.translateStatusCode(0xF123, 0xF123));
    }

    @Test
    public void batteryLevelWithinRange() {
        double r[] = { 3.4, 4.2 };
        // Linear within the range: (3.8 - 3.4) / (4.2 - 3.4) = 0.5; values below or above clamp to
        // 0 and 1, and a range given high first yields 0.
        assertEquals(0.5, DCServerConfig.CalculateBatteryLevel(3.8, r), 1e-9);
        assertEquals(0.0, DCServerConfig.CalculateBatteryLevel(3.0, r), 0.0);
        assertEquals(1.0, DCServerConfig.CalculateBatteryLevel(4.5, r), 0.0);
        assertEquals(0.0, DCServerConfig.CalculateBatteryLevel(3.8, new double[] { 4.2, 3.4 }), 0.0);
    }

    @Test
    public void analogFieldConvertsAndStores() {
        // The spec "0.5,1,analog1" gives gain 0.5, offset 1 and the field name, so 2.0 × 0.5 + 1 =
        // 2.0.
        DCServerConfig.EventDataAnalogField af = new DCServerConfig.EventDataAnalogField(1, "0.5,1,analog1", 1.0 / 1024.0, 0.0);
        assertEquals(2.0, af.convert(2.0), 1e-9);
        // An empty gain falls back to the default gain passed to the constructor.
        assertEquals(1.0 / 1024.0, new DCServerConfig.EventDataAnalogField(1, ",,analog1", 1.0 / 1024.0, 0.0).getGain(), 0.0);
        EventData ev = (EventData)new EventData.Key("a", "d", 1L, 0xF020).getDBRecord();
        assertTrue(af.saveEventDataFieldValue(ev, 2.0));
        assertEquals(2.0, ((Number)ev.getFieldValue("analog1")).doubleValue(), 1e-9);
        // A spec with no field name has nowhere to store the value, so saving returns false.
        assertFalse(new DCServerConfig.EventDataAnalogField(1, "0.5", 0.0, 0.0).saveEventDataFieldValue(ev, 2.0));
    }

    @Test
    public void commandTableTemplateAndProtocol() {
        // The first part is the protocol, the rest the template; ${n} takes the nth argument, and
        // ${2} with only two arguments becomes empty, giving "C01,30,5;".
        RTConfig.setString("rt2.command.Set", "tcp,C01,${0},${1};${2}");
        RTConfig.setString("rt2.command.Odd", "fax,X");
        RTConfig.setString("rt2.command.Plain", ",X");
        DCServerConfig dcs = new DCServerConfig("rt2");
        assertEquals("C01,30,5;", dcs.getCommand("Set").getCommandString(null, new String[] { "30", "5" }));
        assertEquals(CommandProtocol.TCP, dcs.getCommand("Set").getCommandProtocol(CommandProtocol.UDP));
        // An unknown protocol name gives null, while an empty one falls back to the default
        // passed.
        assertNull(dcs.getCommand("Odd").getCommandProtocol(CommandProtocol.UDP));
        assertEquals(CommandProtocol.UDP, dcs.getCommand("Plain").getCommandProtocol(CommandProtocol.UDP));
        assertNull(dcs.getCommand("Missing"));
    }

}
