/*
 * Exercises MRGSSqlite on database files in the app's writable sql/ folder. The first test covers
 * table creation, inserts, updates by id, raw SET fragments, save modes, filtered list and count,
 * remove and truncate. The second test writes a row through one controller, then opens the same
 * file read-only and checks that every write is refused. start() attaches MRGService to a fresh
 * activity and creates the folder before any controller opens a file.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGSSqliteTest {
    /**
     * The quoted names are SQL identifiers, and "if not exists" lets createTable succeed on a file
     * that already holds the table.
     */
    private static final String TABLE_SQL =
            "CREATE TABLE if not exists 'units' ( 'id' INTEGER PRIMARY KEY, 'name' TEXT, 'hp' INTEGER );";
    private Activity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGService.instance().onStart(activity);
        // Created before shredController opens sql/units.dat or sql/ro.dat.
        MRGSFileManager.createDirs(MRGSFileManager.getWritableAppPath() + "sql/");
    }

    /**
     * Builds a row from alternating keys and values. For example, unit("name", "jeep", "hp", 4)
     * gives {name: jeep, hp: 4}.
     */
    private static MRGSMap unit(Object... keysAndValues) {
        MRGSMap m = new MRGSMap();
        m.addWithKeysAndObjects(keysAndValues);
        return m;
    }

    /**
     * Column values come back as strings, so an hp of 7 is read as "7".
     */
    private static String hp(MRGSSqlite db, Object id) {
        return (String) db.get("units", id).valueForKey("hp");
    }

    @Test
    public void saveGetListCountRemoveTruncate() {
        MRGSSqlite db = MRGSSqlite.shredController(activity, "sql/", "units.dat");
        assertTrue(db.createTable("units", TABLE_SQL));
        // The name contains apostrophes, which must survive quoting and read back unchanged below.
        int tank = db.save("units", unit("name", "O'Brien's tank", "hp", 10));
        int jeep = db.save("units", unit("name", "jeep", "hp", 4));
        // An insert returns the new row id, so two inserts in a row give consecutive ids.
        assertEquals(tank + 1, jeep);
        db.execQueryWithChanges("CREATE TABLE 'ranks' ( 'id' INTEGER PRIMARY KEY, 'name' TEXT );");
        // A table created through raw SQL keeps its own ids, which start at 1.
        assertEquals(1, db.save("ranks", unit("name", "major")));
        assertEquals("O'Brien's tank", db.get("units", tank).valueForKey("name"));

        // Saving with an existing id updates that row, and here the result is 1 rather than the
        // id.
        assertEquals(1, db.save("units", unit("id", tank, "hp", 7)));
        assertEquals("7", hp(db, tank));
        // _set supplies a raw SET fragment, so jeep's hp goes from 4 to 4 + 5 = 9.
        db.save("units", unit("id", jeep, "_set", "`hp` = `hp` + 5"));
        assertEquals("9", hp(db, jeep));
        // With _mode 1 and an unused id of 40, a row is inserted under that id.
        db.save("units", unit("id", 40, "name", "copter", "hp", 1, "_mode", 1));
        assertEquals("copter", db.get("units", 40).valueForKey("name"));
        // With _mode 3 on the existing id 40, the name is replaced and the id 40 is returned.
        assertEquals(40, db.save("units", unit("id", 40, "name", "heli", "_mode", 3)));
        assertEquals("heli", db.get("units", 40).valueForKey("name"));

        assertEquals(3, db.list("units").size());
        MRGSList few = new MRGSList();
        few.add(7);
        few.add(9);
        // A list value matches any of its items: hp 7 (tank) and 9 (jeep) both match. The last
        // argument is appended as SQL.
        assertEquals(2, db.list("units", unit("hp", few), " ORDER BY id").size());
        assertEquals(1, db.count("units", unit("name", "jeep")));

        // A null id removes nothing and returns 0, and the count stays at 3.
        assertEquals(0, db.remove("units", null));
        assertEquals(3, db.count("units"));
        assertEquals(1, db.remove("units", 40));
        assertEquals(2, db.count("units"));
        assertTrue(db.truncate("units"));
        assertEquals(0, db.count("units"));
    }

    @Test
    public void readOnlyRefusesWrites() {
        MRGSSqlite writer = MRGSSqlite.shredController(activity, "sql/", "ro.dat");
        writer.createTable("units", TABLE_SQL);
        writer.save("units", unit("name", "tank", "hp", 1));
        // Clearing the shared controller map makes the read-only call below build a new controller
        // for ro.dat instead of reusing the writer.
        MRGSSqlite._sharedControllerMap = null;
        MRGSSqlite db = MRGSSqlite.shredController(activity, "sql/", "ro.dat", true);
        // On the read-only handle, writes return 0 or false, and the count shows the writer's
        // single row is still there.
        assertEquals(0, db.save("units", unit("name", "jeep", "hp", 2)));
        assertEquals(0, db.remove("units", 1));
        assertFalse(db.truncate("units"));
        assertEquals(1, db.count("units"));
    }
}
