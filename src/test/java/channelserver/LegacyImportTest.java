/*
 * Builds an SQLite file named ChannelServer in a fresh working directory, with rows in the
 * devices, devactions, gprs, calls, firm, set, sms and users tables. It then runs clean() and
 * launches the server once on that directory. The test checks that every row appears in the
 * MariaDB tables with its values unchanged. It then deletes the dump.sql left by that import and
 * launches again; dump.sql must not reappear, so a directory is imported only once.
 */
package channelserver;

import static channelserver.Harness.*;
import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

/** The old SQLite database ChannelServer in the working directory is imported once. */
public class LegacyImportTest {

    @Test
    public void sqliteDevicesActionsGprsReportsAndUsersLandInMariaDb() throws Exception {
        File dir = prepare("legacy");
        // Try-with-resources closes the SQLite connection before launch, so every row is in the
        // file when the server opens it.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "ChannelServer")); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE devices (imei, description, state, ip, type, port, firmware, sim, phone1, phone2, timetable, otap, password, tc65, mode, serveraddress, delivery, revision, interf, hardware)");
            s.execute("INSERT INTO devices VALUES (350000000000111, 'old one', 1, '127.0.0.1', 1, 21111, 5, 1, '+70000000111', NULL, NULL, NULL, '1234', 0, 0, NULL, 1, 2, '-', '-')");
            // The ip '16' and type 0 are odd values on purpose: the check on type 0 expects the ip
            // text to come through unchanged.
            s.execute("INSERT INTO devices VALUES (350000000000112, NULL, 0, '16', 0, 17, 0, 0, NULL, NULL, NULL, NULL, '1234', 1, 0, NULL, 0, NULL, NULL, NULL)");
            s.execute("CREATE TABLE devactions (date, action, imei, description, tc65, type, ip, port, phone1, phone2, timetable, otap)");
            s.execute("INSERT INTO devactions VALUES (1000, 0, 350000000000111, 'old one', 0, 1, '127.0.0.1', 21111, '+70000000111', NULL, NULL, NULL)");
            s.execute("CREATE TABLE gprs (conndate, signal, balance, sim, disdate, traffic, imei, firmware, revision)");
            s.execute("INSERT INTO gprs VALUES (1000, 20, 10.5, 1, 2000, 300, 350000000000111, 5, 2)");
            for (String t : new String[]{"calls", "firm", "set", "sms"}) {
                // The names are quoted because set is an SQL keyword; the MariaDB query below
                // writes it as `set` instead.
                s.execute("CREATE TABLE '" + t + "' (date, imei, description, result)");
                s.execute("INSERT INTO '" + t + "' VALUES (3000, 350000000000111, 'old one', 1)");
            }
            s.execute("CREATE TABLE users (name, password, access)");
            s.execute("INSERT INTO users VALUES ('olduser', 'hash', 1)");
        }
        clean();
        Harness h = launch(dir);
        h.stop();
        assertEquals("2", one("SELECT count(*) FROM devices"));
        assertEquals("old one", one("SELECT description FROM devices WHERE imei = '350000000000111'"));
        assertEquals("16", one("SELECT ip FROM devices WHERE type = 0"));
        assertEquals("21111", one("SELECT port FROM devactions"));
        assertEquals("300", one("SELECT traffic FROM gprs"));
        // Each name, backticks included, also serves as the assertion message, so a failure names
        // the table.
        for (String t : new String[]{"calls", "firm", "`set`", "sms"}) {
            assertEquals(t, "3000", one("SELECT date FROM " + t + " WHERE imei = '350000000000111'"));
        }
        assertEquals("olduser", one("SELECT group_concat(name) FROM users"));
        assertTrue(new File(dir, "mysqlimp.ini").exists());

        // delete() returns true only if the file existed, so this also proves the first import
        // wrote dump.sql.
        assertTrue(new File(dir, "dump.sql").delete());
        h = launch(dir);
        h.stop();
        // The second launch leaves no dump.sql behind, which shows it did not import again.
        assertFalse(new File(dir, "dump.sql").exists());
    }
}
