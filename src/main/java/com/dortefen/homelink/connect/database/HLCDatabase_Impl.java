/*
 * Opens and maintains a Room-backed SQLite database holding four tables: Button, Device,
 * UserDetails and Session. createOpenHelper wraps a delegate in a RoomOpenHelper. That helper
 * creates the tables on first open and checks the stored identity hash and the on-disk schema on
 * later opens. It drops the tables for destructive migration and forwards each lifecycle event to
 * the registered callbacks. The invalidation tracker watches the same four tables so observers
 * learn of writes. Each of the three DAO getters builds its implementation once, lazily, under a
 * lock, and clearAllTables empties every table in one transaction before compacting the file.
 */
package com.dortefen.homelink.connect.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.dao.ButtonDao;
import app.dao.ButtonDao_Impl;
import app.dao.DeviceDao;
import app.dao.DeviceDao_Impl;
import app.dao.MiscDao;
import app.dao.MiscDao_Impl;
import app.dao.UserDetailsDao;
import app.dao.UserDetailsDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class HLCDatabase_Impl extends HLCDatabase {
    /**
     * Each DAO field is written at most once, inside the synchronized block of its getter;
     * volatile lets the unsynchronized first read in the getter see a fully built instance.
     */
    private volatile ButtonDao buttonDao;
    private volatile DeviceDao deviceDao;
    private volatile UserDetailsDao userDetailsDao;

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The two empty maps mean no table has a shadow table and no view is tracked; the trailing
        // names are the tables whose changes notify observers.
        HashMap hashMap = new HashMap(0);
        HashMap hashMap2 = new HashMap(0);
        return new InvalidationTracker(this, hashMap, hashMap2, "Button", "Device", "UserDetails", "Session");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // 13 is the schema version, so opening a file at another version makes Room look for
        // migrations. The first hash passed after the delegate is the identity hash, which is
        // compared with the one stored in room_master_table.
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(13) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Nullability and types here must match the expected columns in onValidateSchema, or validation
                // fails on every open.
                db.execSQL("CREATE TABLE IF NOT EXISTS `Button` (`id` TEXT NOT NULL, `type` TEXT, `index` INTEGER NOT NULL, `exposedToCloud` INTEGER NOT NULL, `name` TEXT NOT NULL, `icon` TEXT NOT NULL, `deviceId` TEXT NOT NULL, PRIMARY KEY(`id`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `Device` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `type` TEXT NOT NULL, `icon` TEXT NOT NULL, `service_id` TEXT NOT NULL, `is_connected` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `UserDetails` (`id` TEXT NOT NULL, `email` TEXT, `firstName` TEXT NOT NULL, `lastName` TEXT NOT NULL, `locale` TEXT, `is_verified` INTEGER NOT NULL, `email_invalid` INTEGER NOT NULL, `opt_in_dortefen_emails` INTEGER NOT NULL, `agreed_to_terms` INTEGER NOT NULL, `expires_at` TEXT, PRIMARY KEY(`id`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `Session` (`id` TEXT NOT NULL, `userId` TEXT NOT NULL, `uniqueId` TEXT NOT NULL, `type` TEXT NOT NULL, `version` TEXT NOT NULL, `os` TEXT, `osVersion` TEXT, `make` TEXT NOT NULL, `model` TEXT NOT NULL, `modelYear` TEXT, `options` TEXT, PRIMARY KEY(`id`))");
                // room_master_table is Room's own bookkeeping table and holds a single row with id
                // 42.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This hash must equal the identity hash passed to RoomOpenHelper below; if the
                // stored value differs on a later open, Room rejects the open with an error.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b25520b9005ef5f94110e86f3ea001c2')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Drops the same four tables that createAllTables creates before the callbacks' onDestructiveMigration runs.
                db.execSQL("DROP TABLE IF EXISTS `Button`");
                db.execSQL("DROP TABLE IF EXISTS `Device`");
                db.execSQL("DROP TABLE IF EXISTS `UserDetails`");
                db.execSQL("DROP TABLE IF EXISTS `Session`");
                // mCallbacks is null when no callback was registered, so each forwarding loop
                // checks it first and reads the size once before iterating.
                if (HLCDatabase_Impl.this.mCallbacks != null) {
                    int size = HLCDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        HLCDatabase_Impl.this.mCallbacks.get(i).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                if (HLCDatabase_Impl.this.mCallbacks != null) {
                    int size = HLCDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        // RoomOpenHelper runs createAllTables before this method, so callbacks see
                        // the tables already present.
                        HLCDatabase_Impl.this.mCallbacks.get(i).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // mDatabase is assigned and the tracker initialised before any callback's onOpen, so callbacks see both done.
                HLCDatabase_Impl.this.mDatabase = db;
                HLCDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (HLCDatabase_Impl.this.mCallbacks != null) {
                    int size = HLCDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        HLCDatabase_Impl.this.mCallbacks.get(i).onOpen(db);
                    }
                }
            }

            // No preparation is needed before migrations run for these tables.
            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
                // Runs once migrations finish and drops any full-text-search sync triggers Room
                // left in the file.
                DBUtil.dropFtsSyncTriggers(db);
            }

            // Compares the expected schema of each table with the one found on disk.
            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Column arguments are name, SQL type, not-null flag, position in the primary key
                // (1 for id, 0 for columns outside the key), default value and a final flag. For
                // example, Button.type is TEXT with notNull false, matching the nullable type
                // column in the CREATE statement.
                HashMap hashMap = new HashMap(7);
                hashMap.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                hashMap.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
                // index is an SQL keyword, which is one reason the CREATE statement backquotes
                // every column name.
                hashMap.put("index", new TableInfo.Column("index", "INTEGER", true, 0, null, 1));
                hashMap.put("exposedToCloud", new TableInfo.Column("exposedToCloud", "INTEGER", true, 0, null, 1));
                hashMap.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                hashMap.put("icon", new TableInfo.Column("icon", "TEXT", true, 0, null, 1));
                hashMap.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, 1));
                // The two empty sets say the table has no foreign keys and no indices;
                // TableInfo.equals compares these along with the columns, so a file holding either
                // would fail validation.
                TableInfo expectedButton = new TableInfo("Button", hashMap, new HashSet(0), new HashSet(0));
                TableInfo foundButton = TableInfo.read(db, "Button");
                // Tables are checked in the order Button, Device, UserDetails, Session, and the
                // first mismatch returns false with both descriptions, so later tables are not
                // examined.
                if (!expectedButton.equals(foundButton)) {
                    return new RoomOpenHelper.ValidationResult(false, "Button(com.dortefen.homelink.connect.model.nimbus.Button).\n Expected:\n" + expectedButton + "\n Found:\n" + foundButton);
                }
                HashMap hashMap2 = new HashMap(6);
                hashMap2.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                hashMap2.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                hashMap2.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
                hashMap2.put("icon", new TableInfo.Column("icon", "TEXT", true, 0, null, 1));
                hashMap2.put("service_id", new TableInfo.Column("service_id", "TEXT", true, 0, null, 1));
                hashMap2.put("is_connected", new TableInfo.Column("is_connected", "INTEGER", true, 0, null, 1));
                TableInfo expectedDevice = new TableInfo("Device", hashMap2, new HashSet(0), new HashSet(0));
                TableInfo foundDevice = TableInfo.read(db, "Device");
                if (!expectedDevice.equals(foundDevice)) {
                    return new RoomOpenHelper.ValidationResult(false, "Device(com.dortefen.homelink.connect.model.nimbus.Device).\n Expected:\n" + expectedDevice + "\n Found:\n" + foundDevice);
                }
                HashMap hashMap3 = new HashMap(10);
                hashMap3.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                hashMap3.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, 1));
                hashMap3.put("firstName", new TableInfo.Column("firstName", "TEXT", true, 0, null, 1));
                hashMap3.put("lastName", new TableInfo.Column("lastName", "TEXT", true, 0, null, 1));
                hashMap3.put("locale", new TableInfo.Column("locale", "TEXT", false, 0, null, 1));
                hashMap3.put("is_verified", new TableInfo.Column("is_verified", "INTEGER", true, 0, null, 1));
                hashMap3.put("email_invalid", new TableInfo.Column("email_invalid", "INTEGER", true, 0, null, 1));
                hashMap3.put("opt_in_dortefen_emails", new TableInfo.Column("opt_in_dortefen_emails", "INTEGER", true, 0, null, 1));
                hashMap3.put("agreed_to_terms", new TableInfo.Column("agreed_to_terms", "INTEGER", true, 0, null, 1));
                hashMap3.put("expires_at", new TableInfo.Column("expires_at", "TEXT", false, 0, null, 1));
                TableInfo expectedUserDetails = new TableInfo("UserDetails", hashMap3, new HashSet(0), new HashSet(0));
                TableInfo foundUserDetails = TableInfo.read(db, "UserDetails");
                if (!expectedUserDetails.equals(foundUserDetails)) {
                    return new RoomOpenHelper.ValidationResult(false, "UserDetails(com.dortefen.homelink.connect.model.nimbus.UserDetails).\n Expected:\n" + expectedUserDetails + "\n Found:\n" + foundUserDetails);
                }
                HashMap hashMap4 = new HashMap(11);
                hashMap4.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                hashMap4.put("userId", new TableInfo.Column("userId", "TEXT", true, 0, null, 1));
                hashMap4.put("uniqueId", new TableInfo.Column("uniqueId", "TEXT", true, 0, null, 1));
                hashMap4.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
                hashMap4.put("version", new TableInfo.Column("version", "TEXT", true, 0, null, 1));
                hashMap4.put("os", new TableInfo.Column("os", "TEXT", false, 0, null, 1));
                hashMap4.put("osVersion", new TableInfo.Column("osVersion", "TEXT", false, 0, null, 1));
                hashMap4.put("make", new TableInfo.Column("make", "TEXT", true, 0, null, 1));
                hashMap4.put("model", new TableInfo.Column("model", "TEXT", true, 0, null, 1));
                hashMap4.put("modelYear", new TableInfo.Column("modelYear", "TEXT", false, 0, null, 1));
                hashMap4.put("options", new TableInfo.Column("options", "TEXT", false, 0, null, 1));
                TableInfo expectedSession = new TableInfo("Session", hashMap4, new HashSet(0), new HashSet(0));
                TableInfo foundSession = TableInfo.read(db, "Session");
                // Only reached when the first three tables matched, so a true result here means
                // all four schemas agree.
                if (expectedSession.equals(foundSession)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                return new RoomOpenHelper.ValidationResult(false, "Session(com.dortefen.homelink.connect.model.nimbus.Session).\n Expected:\n" + expectedSession + "\n Found:\n" + foundSession);
            }
        }, "b25520b9005ef5f94110e86f3ea001c2", "9a62fad67bce58a25c680aaca4e83108");
        // The platform helper gets the configured context and file name, with RoomOpenHelper as
        // its callback so the delegate above receives create, upgrade and open events.
        SupportSQLiteOpenHelper.Configuration.Builder helperConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(openHelper);
        return configuration.sqliteOpenHelperFactory.create(helperConfig.build());
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> map) {
        // No automatic migrations are declared, so the map of specs is not consulted.
        return Arrays.asList(new Migration[0]);
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // Empty set: no AutoMigrationSpec has to be supplied when building the database.
        return new HashSet();
    }

    // Maps each DAO type to the type converters its implementation requires.
    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Room checks these lists against the converters registered on the builder and reports any
        // that are missing.
        HashMap hashMap = new HashMap();
        hashMap.put(ButtonDao.class, ButtonDao_Impl.getRequiredConverters());
        hashMap.put(DeviceDao.class, DeviceDao_Impl.getRequiredConverters());
        hashMap.put(UserDetailsDao.class, UserDetailsDao_Impl.getRequiredConverters());
        hashMap.put(MiscDao.class, MiscDao_Impl.getRequiredConverters());
        return hashMap;
    }

    @Override
    public ButtonDao getButtonDao() {
        ButtonDao buttonDao2;
        // Fast path without locking once the DAO exists; the volatile read makes this check
        // reliable.
        if (this.buttonDao != null) {
            return this.buttonDao;
        }
        // Re-checks inside the lock because another thread may have created the DAO between the
        // first check and acquiring the monitor; the other two getters follow the same pattern.
        synchronized (this) {
            if (this.buttonDao == null) {
                this.buttonDao = new ButtonDao_Impl(this);
            }
            buttonDao2 = this.buttonDao;
        }
        return buttonDao2;
    }

    @Override
    public DeviceDao getDeviceDao() {
        DeviceDao deviceDao2;
        if (this.deviceDao != null) {
            return this.deviceDao;
        }
        synchronized (this) {
            if (this.deviceDao == null) {
                this.deviceDao = new DeviceDao_Impl(this);
            }
            deviceDao2 = this.deviceDao;
        }
        return deviceDao2;
    }

    @Override
    public UserDetailsDao getUserDetailsDao() {
        UserDetailsDao userDetailsDao2;
        if (this.userDetailsDao != null) {
            return this.userDetailsDao;
        }
        synchronized (this) {
            if (this.userDetailsDao == null) {
                this.userDetailsDao = new UserDetailsDao_Impl(this);
            }
            userDetailsDao2 = this.userDetailsDao;
        }
        return userDetailsDao2;
    }

    // Deletes all rows, then checkpoints the log and vacuums when no transaction is open.
    @Override
    public void clearAllTables() {
        // Throws when called on the main thread unless the builder allowed main-thread queries,
        // since the deletes and VACUUM can block.
        super.assertNotMainThread();
        // getWritableDatabase opens the file if needed, running the delegate's create or migrate
        // steps first.
        SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            // The four deletes commit together; if one fails, setTransactionSuccessful is skipped
            // and endTransaction rolls all of them back.
            super.beginTransaction();
            db.execSQL("DELETE FROM `Button`");
            db.execSQL("DELETE FROM `Device`");
            db.execSQL("DELETE FROM `UserDetails`");
            db.execSQL("DELETE FROM `Session`");
            super.setTransactionSuccessful();
        } finally {
            // Sits in finally, so endTransaction runs and the checkpoint is tried even when a DELETE throws.
            super.endTransaction();
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so it is skipped when an outer
            // transaction started by the caller is still open after endTransaction.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }
}
