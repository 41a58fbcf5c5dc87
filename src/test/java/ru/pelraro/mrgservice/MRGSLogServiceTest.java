/*
 * Tests MRGSLogService: add writes today's rows to a SQLite file named by date. The next transfer
 * uploads each earlier day's file once and records the last day sent. Files for two and one days
 * ago are written with random UUID text, so each upload can be matched by its exact body. Today's
 * rows are then read back to check the stored fields and the md5 hash over them.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MRGSLogServiceTest {
    private static final String DIR = "MRGService/Logservice/";

    private static String daysAgo(int days, String pattern) {
        // 86400000 is milliseconds per day. days=1 with "yyyy-MM-dd" gives yesterday's date, which
        // is also the log file name.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    private static int uploads(String marker) {
        int n = 0;
        for (StandInServer.Request r : StandInServer.requests("mrgs.service.example"))
            if (r.query.contains("action=logserv") && r.bodyText().equals(marker))
                n++;
        return n;
    }

    @Test
    public void addWritesHashedRowsTodayAndQueuesEarlierDaysOnce() throws Exception {
        MRGService.instance().onStart(Robolectric.buildActivity(Activity.class).setup().get());
        StandInServer.start();
        StandInServer.put("mrgs.service.example", "/mrgs/api.php", "ok");
        String dir = MRGSFileManager.getWritableAppPath() + DIR;
        MRGSFileManager.createDirs(dir);
        String older = UUID.randomUUID().toString(), yesterday = UUID.randomUUID().toString();
        Files.writeString(new File(dir, daysAgo(2, "yyyy-MM-dd") + ".dat").toPath(), older);
        Files.writeString(new File(dir, daysAgo(1, "yyyy-MM-dd") + ".dat").toPath(), yesterday);

        // The short form stores a row with type 2, the given code, zero resources and an empty
        // userId.
        MRGSLogService.add("base built", 5);
        // The current user is set only around the second add, so its userId is recorded for that
        // row alone; finally clears it.
        MRGSUsers.instance()._currentUser = new MRGSMap("slot", "2");
        MRGSUsers.instance()._currentUser.addObject("userId", "u77");
        try {
            MRGSLogService.add(MRGSLogService.MRGSLogServType.Operation, 9,
                    MRGSLogService.MRGSLogservResource.make(3, 11, 2.5f, 7f), "bought");
        } finally {
            MRGSUsers.instance()._currentUser = null;
        }
        MRGSTransferManager.send();
        assertEquals(1, uploads(older));
        assertEquals(1, uploads(yesterday));
        // The last-send default holds yesterday as an int of the form yyyyMMdd, the newest day
        // uploaded.
        assertEquals(Integer.parseInt(daysAgo(1, "yyyyMMdd")), MRGS.getUserDefaults("MRGSLogserviceLastSend", 0));

        MRGSSqlite today = MRGSSqlite.shredController(MRGService.instance().getContext(), DIR,
                daysAgo(0, "yyyy-MM-dd") + ".dat");
        MRGSList rows = today.list("logservice", null, " ORDER BY id");
        assertEquals(2, rows.size());
        MRGSMap note = (MRGSMap) rows.get(0), bought = (MRGSMap) rows.get(1);
        MRGSMap expected = new MRGSMap();
        // The expected hash covers these fields in this order, with stime taken from the stored
        // row. A change to any value or to the key order alters the md5.
        expected.addWithKeysAndObjects("type", 2, "code", 5, "resource", 0, "resource_id", 0,
                "resource_amount", "0", "resource_current_amount", "0", "stime", note.valueForKey("stime"),
                "description", "base built", "userId", "");
        assertEquals(MRGS.md5(MRGS.formatForHTTP(expected, null, true)), note.valueForKey("hash"));
        assertEquals("u77", bought.valueForKey("userId"));
        // Resource amounts are stored as text: 2.5f is kept as "2.5".
        assertEquals("2.5", bought.valueForKey("resource_amount"));
        // The Operation type is stored as "1", where the short form stored 2.
        assertEquals("1", bought.valueForKey("type"));
    }
}
