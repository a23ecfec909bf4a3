/*
 * Works on the database only through the DAOs and the DatabaseHelper singleton, with no activity
 * involved. Each test writes through a DAO, then reads the data back through the DAO and also
 * counts raw table rows, so a duplicate row would show even where a DAO lookup hides it. The
 * helpers derive a record's or entry's fields from one or two inputs, so a later read shows which
 * write each value came from. The upgrade test calls onUpgrade directly on the open database and
 * then checks each table.
 */
package com.briderix.akerswellness.database;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.briderix.akerswellness.AppTestBase;
import com.briderix.akerswellness.model.Client;
import com.briderix.akerswellness.model.KetoRecord;
import com.briderix.akerswellness.model.OxiRecord;
import com.briderix.akerswellness.model.Record;
import com.briderix.akerswellness.model.TempDataEntry;
import com.briderix.akerswellness.model.dao.ClientDAO;
import com.briderix.akerswellness.model.dao.KetoRecordDAO;
import com.briderix.akerswellness.model.dao.OxiRecordDAO;
import com.briderix.akerswellness.model.dao.TempDataEntryDAO;
import com.briderix.akerswellness.service.SyncLocalRecordDataTask;
import com.briderix.akerswellness.util.breathsync.BreathSyncConfiguration;
import com.briderix.akerswellness.util.breathsync.ConfigurationDAO;
import com.briderix.akerswellness.util.breathsync.JSONToConfigParser;

import org.json.JSONArray;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;

/** The local SQLite store: record/client upserts, the temp queue, configurations and the upgrade. */
public class LocalDataTest extends AppTestBase {

    /**
     * Every DAO shares this singleton, so rows counted here are the rows the DAOs wrote.
     */
    private SQLiteDatabase db() {
        return DatabaseHelper.getInstance(app).getWritableDatabase();
    }

    private long rows(String table) {
        return DatabaseUtils.queryNumEntries(db(), table);
    }

    /**
     * Data, hardware version and algorithm version all come from the timestamp, so timestamp 250
     * gives d250, hw250 and 250, and a read shows which write won; client id is fixed at 7.
     */
    private static <R extends Record> R record(R r, String rowKey, long timestamp, double value) {
        r.setRowKey(rowKey);
        r.setClientId(7);
        r.setTimestamp(timestamp);
        r.setData("d" + timestamp);
        r.setCalculatedValue(value);
        r.setPlatform("android");
        r.setAppVersion("1.2");
        r.setHardwareVersion("hw" + timestamp);
        r.setAlgorithmVersion((int) timestamp);
        return r;
    }

    /** Upsert by RowKey, row-key update by local id, ascending listing; the same rules for both record DAOs. */
    private <R extends Record> void checkRecordRules(IRecordDAO dao, String table, Callable<List<R>> list,
                                                     R a, R b, R c, R again) throws Exception {
        // Rows with key -1 never match one another, so a and b each insert a new row, as the count
        // of 3 confirms.
        assertTrue(dao.updateLocalRecord(record(a, "-1", 300, 30)));
        assertTrue(dao.updateLocalRecord(record(b, "-1", 100, 10)));
        assertTrue(dao.updateLocalRecord(record(c, "srv-1", 200, 20)));
        assertEquals(3, rows(table));
        // Each insert writes its new local id back into the object, and the ids rise in insert
        // order.
        assertTrue(a.getRecordId() > 0 && b.getRecordId() > a.getRecordId() && c.getRecordId() > b.getRecordId());

        // A second record with the existing key srv-1 updates c's row: the count stays 3 and again
        // takes c's id.
        assertTrue(dao.updateLocalRecord(record(again, "srv-1", 250, 25)));
        assertEquals(3, rows(table));
        assertEquals(c.getRecordId(), again.getRecordId());

        assertTrue(dao.updateRecordRowKeyByLocalId(a.getRecordId(), "srv-2"));
        // Updating a local id with no row returns false.
        assertFalse(dao.updateRecordRowKeyByLocalId(9999, "srv-3"));
        assertEquals(a.getRecordId(), dao.getRecordFromServerId("srv-2").getRecordId());

        List<R> stored = list.call();
        List<Long> ids = new ArrayList<>();
        for (R r : stored) ids.add(r.getRecordId());
        // The listing is ordered by timestamp, not by id: b at 100, c now at 250, then a at 300.
        assertEquals(Arrays.asList(b.getRecordId(), c.getRecordId(), a.getRecordId()), ids);
        R updated = stored.get(1);
        assertEquals(250, updated.getTimestamp());
        assertEquals(25, updated.getCalculatedValue(), 0);
        assertEquals("srv-1", updated.getRowKey());
        assertEquals("d250", updated.getData());
        assertEquals("hw250", updated.getHardwareVersion());
        assertEquals(250, updated.getAlgorithmVersion());
        assertEquals("srv-2", stored.get(2).getRowKey());
    }

    @Test
    public void ketoRecordsUpsertByRowKey() throws Exception {
        KetoRecordDAO dao = new KetoRecordDAO(app);
        checkRecordRules(dao, "KetoRecord", () -> dao.getClientKetoRecords(7),
                new KetoRecord(), new KetoRecord(), new KetoRecord(), new KetoRecord());
        // The value 1.25 comes back without rounding, and timestamp 400 makes it the latest
        // record.
        KetoRecord fraction = record(new KetoRecord(), "-1", 400, 1.25);
        dao.updateLocalRecord(fraction);
        assertEquals(1.25, dao.getLastKetoRecord(7).getCalculatedValue(), 0);
    }

    @Test
    public void oxiRecordsUpsertByRowKey() throws Exception {
        OxiRecordDAO dao = new OxiRecordDAO(app);
        checkRecordRules(dao, "OxiRecord", () -> dao.getClientOxiRecords(7),
                new OxiRecord(), new OxiRecord(), new OxiRecord(), new OxiRecord());
    }

    private static TempDataEntry entry(long localId, int method, String... params) {
        TempDataEntry e = new TempDataEntry(method);
        e.setLocalId(localId);
        e.setEntryJSON("{\"id\":" + localId + "}");
        // The creation time is 1000 plus the local id, so entry 12 reads back as 1012.
        e.setTimestampCreated(1000 + localId);
        e.setStringParams(params);
        return e;
    }

    @Test
    public void tempDataQueueKeepsOrderFieldsAndRemovesByLocalId() throws Exception {
        TempDataEntryDAO dao = new TempDataEntryDAO(app);
        assertFalse(dao.isTempDataPending());
        assertNull(dao.getNextTempDataEntry());
        // The entries are queued as 12, 5, 9; reading them back in that order shows the queue
        // keeps insertion order, not id order, and the parameter "b c" round-trips as one element.
        for (TempDataEntry e : new TempDataEntry[]{entry(12, 3, "a", "b c"), entry(5, 4, "x"), entry(9, 5, "y")}) {
            assertTrue(dao.addTempDataEntry(e));
        }
        assertTrue(dao.isTempDataPending());

        TempDataEntry next = dao.getNextTempDataEntry();
        assertEquals(12, next.getLocalId());
        assertEquals("{\"id\":12}", next.getEntryJSON());
        assertEquals(3, next.getApiMethod());
        assertEquals(1012, next.getTimestampCreated());
        assertArrayEquals(new String[]{"a", "b c"}, next.getStringParams());

        List<Long> order = new ArrayList<>();
        for (TempDataEntry e : dao.getAllTempDataEntries()) order.add(e.getLocalId());
        assertEquals(Arrays.asList(12L, 5L, 9L), order);

        assertTrue(dao.removeTempDataEntryByLocalId(12));
        // Removing an id that is already gone returns false.
        assertFalse(dao.removeTempDataEntryByLocalId(12));
        assertEquals(5, dao.getNextTempDataEntry().getLocalId());
        assertTrue(dao.removeTempDataEntryByLocalId(5));
        assertTrue(dao.removeTempDataEntryByLocalId(9));
        assertFalse(dao.isTempDataPending());
    }

    private static Client client(long serverId, String first) {
        Client c = new Client();
        c.setUserId(serverId);
        c.setClinicianId(3);
        c.setEmailAddress(first + "@x.org");
        c.getUserAccount().setFirstName(first);
        c.getUserAccount().setLastName("L");
        c.getUserAccount().setDob("2000-01-02");
        return c;
    }

    @Test
    public void addClientUpdatesByServerIdAndKeepsSyncedRowKeys() throws Exception {
        ClientDAO dao = new ClientDAO(app);
        Client first = client(42, "Ann");
        assertTrue(dao.addClient(first));
        assertTrue(dao.addClient(client(43, "Bob")));
        assertTrue(new KetoRecordDAO(app).updateClientLatestRowKeySyncedById(dao, 42, "k-9"));
        assertTrue(new OxiRecordDAO(app).updateClientLatestRowKeySyncedById(dao, 42, "o-9"));

        Client renamed = client(42, "Anna");
        // Adding a client with a known server id updates its row in place: the row count stays 2,
        // the local id is kept, the name and email are replaced, and the synced keys k-9 and o-9
        // survive although renamed never set them.
        assertTrue(dao.addClient(renamed));
        assertEquals(2, rows("client"));
        assertEquals(first.getLocalId(), renamed.getLocalId());
        Client stored = dao.getClientByServerId(42);
        assertEquals(first.getLocalId(), stored.getLocalId());
        assertEquals("Anna", stored.getUserAccount().getFirstName());
        assertEquals("Anna@x.org", stored.getEmailAddress());
        assertEquals("k-9", stored.getLastKetoRowSynced());
        assertEquals("o-9", stored.getLastOxiRowSynced());
        assertEquals("Bob", dao.getClientByServerId(43).getUserAccount().getFirstName());
        assertNull(dao.getClientByServerId(44));

        // a sync that brings no records keeps the stored key
        new SyncLocalRecordDataTask(app, new KetoRecordDAO(app), config(2, 1), 42, null).execute(new JSONArray()).get();
        assertEquals("k-9", dao.getClientByServerId(42).getLastKetoRowSynced());
    }

    /**
     * Only the algorithm version and the red slope vary; every other value is fixed.
     */
    private static BreathSyncConfiguration config(int version, float slope) throws Exception {
        return JSONToConfigParser.parse("{\"KETO\":{\"normalize\":true,\"redSlope\":" + slope
                + ",\"redIntercept\":7.7,\"redWeight\":0.333,\"greenSlope\":-19220,\"greenIntercept\":4.4855,"
                + "\"greenWeight\":0.5,\"blueSlope\":17108,\"blueIntercept\":-9808.1,\"blueWeight\":0.25,"
                + "\"minScore\":-1.5,\"maxScore\":1000,\"testCount\":10,\"decimalPlaces\":2,"
                + "\"algorithmVersion\":" + version + "}}", "KETO");
    }

    @Test
    public void configurationSavesLoadsAndUpdatesPerIdentifier() throws Exception {
        ConfigurationDAO dao = new ConfigurationDAO(app);
        // An empty store gives a null configuration and version -1.
        assertNull(dao.loadKetoConfiguration());
        assertEquals(-1, dao.getKetoConfigurationVersion());
        BreathSyncConfiguration saved = config(2, -0.0333f);
        assertTrue(dao.saveKetoConfiguration(saved));
        // Saving the keto configuration leaves the oxi slot empty.
        assertNull(dao.loadOxiConfiguration());
        assertEquals(-1, dao.getOxiConfigurationVersion());

        BreathSyncConfiguration loaded = dao.loadKetoConfiguration();
        // The configurations are compared through the parser's serialized form, so every field is
        // checked, not only identity.
        assertEquals(JSONToConfigParser.parse(saved).toString(), JSONToConfigParser.parse(loaded).toString());

        assertTrue(dao.saveKetoConfiguration(config(3, 0.5f)));
        // Saving a keto configuration again replaces the stored one: there is still one row, now
        // with version 3 and red slope 0.5.
        assertEquals(1, rows("configuration"));
        assertEquals(3, dao.getKetoConfigurationVersion());
        assertEquals(0.5f, dao.loadKetoConfiguration().getRedSlope(), 0f);
    }

    @Test
    public void upgradeKeepsQueuedEntriesAndEmptiesOtherTables() throws Exception {
        TempDataEntryDAO temp = new TempDataEntryDAO(app);
        temp.addTempDataEntry(entry(12, 3, "a", "b"));
        temp.addTempDataEntry(entry(5, 4, "x"));
        new ClientDAO(app).addClient(client(42, "Ann"));
        new KetoRecordDAO(app).updateLocalRecord(record(new KetoRecord(), "-1", 1, 1));
        new OxiRecordDAO(app).updateLocalRecord(record(new OxiRecord(), "-1", 1, 1));
        new ConfigurationDAO(app).saveKetoConfiguration(config(2, 1f));
        // The clinicianPassword table gets a row through raw SQL, so the upgrade has something
        // there to remove.
        db().execSQL("INSERT INTO clinicianPassword (userClinicianId, userPasswordCipher) VALUES (3, 'c')");

        DatabaseHelper.getInstance(app).onUpgrade(db(), 3, 4);

        List<Long> kept = new ArrayList<>();
        for (TempDataEntry e : temp.getAllTempDataEntries()) kept.add(e.getLocalId());
        // The queued entries survive in order with their parameters, while every other table is
        // emptied.
        assertEquals(Arrays.asList(12L, 5L), kept);
        assertArrayEquals(new String[]{"a", "b"}, temp.getNextTempDataEntry().getStringParams());
        for (String table : new String[]{"client", "KetoRecord", "OxiRecord", "configuration", "clinicianPassword"}) {
            assertEquals(table, 0, rows(table));
        }
        // The emptied tables still accept writes after the upgrade.
        assertTrue(new KetoRecordDAO(app).updateLocalRecord(record(new KetoRecord(), "-1", 2, 2)));
    }
}
