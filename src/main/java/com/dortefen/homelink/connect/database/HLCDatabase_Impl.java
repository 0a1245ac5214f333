package com.dortefen.homelink.connect.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;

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

/**
 * Database over four tables: Button, Device, UserDetails and Session.
 */
public final class HLCDatabase_Impl extends HLCDatabase {
    /**
     * volatile lets the unlocked first check in each getter see a fully built DAO.
     */
    private volatile ButtonDao buttonDao;
    private volatile DeviceDao deviceDao;
    /**
     * Holds the UserDetailsDao returned by getTertiaryDao.
     */
    private volatile UserDetailsDao sessionDao;

    @Override
    protected InvalidationTracker h() {
        HashMap hashMap = new HashMap(0);
        HashMap hashMap2 = new HashMap(0);
        // The four names must match the created tables; a table left off this list gets no change
        // notifications.
        return new InvalidationTracker(this, hashMap, hashMap2, "Button", "Device", "UserDetails", "Session");
    }

    @Override
    protected v0.h_2 i(DatabaseConfiguration configuration) {
        // 13 is the schema version; changing any table needs a higher number and new hashes below.
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(13) {
            @Override
            public void a(v0.g_2 db) {
                // Nullability and types here must match the expected columns in g, or validation
                // fails on every open.
                db.p("CREATE TABLE IF NOT EXISTS `Button` (`id` TEXT NOT NULL, `type` TEXT, `index` INTEGER NOT NULL, `exposedToCloud` INTEGER NOT NULL, `name` TEXT NOT NULL, `icon` TEXT NOT NULL, `deviceId` TEXT NOT NULL, PRIMARY KEY(`id`))");
                db.p("CREATE TABLE IF NOT EXISTS `Device` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `type` TEXT NOT NULL, `icon` TEXT NOT NULL, `service_id` TEXT NOT NULL, `is_connected` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                db.p("CREATE TABLE IF NOT EXISTS `UserDetails` (`id` TEXT NOT NULL, `email` TEXT, `firstName` TEXT NOT NULL, `lastName` TEXT NOT NULL, `locale` TEXT, `is_verified` INTEGER NOT NULL, `email_invalid` INTEGER NOT NULL, `opt_in_dortefen_emails` INTEGER NOT NULL, `agreed_to_terms` INTEGER NOT NULL, `expires_at` TEXT, PRIMARY KEY(`id`))");
                db.p("CREATE TABLE IF NOT EXISTS `Session` (`id` TEXT NOT NULL, `userId` TEXT NOT NULL, `uniqueId` TEXT NOT NULL, `type` TEXT NOT NULL, `version` TEXT NOT NULL, `os` TEXT, `osVersion` TEXT, `make` TEXT NOT NULL, `model` TEXT NOT NULL, `modelYear` TEXT, `options` TEXT, PRIMARY KEY(`id`))");
                db.p("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This hash must equal the first hash passed after the delegate; Room compares
                // them when it opens the database.
                db.p("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b25520b9005ef5f94110e86f3ea001c2')");
            }

            @Override
            public void b(v0.g_2 db) {
                // Drops the same four tables that a creates before the callbacks' b runs.
                db.p("DROP TABLE IF EXISTS `Button`");
                db.p("DROP TABLE IF EXISTS `Device`");
                db.p("DROP TABLE IF EXISTS `UserDetails`");
                db.p("DROP TABLE IF EXISTS `Session`");
                if (HLCDatabase_Impl.this.h != null) {
                    int size = HLCDatabase_Impl.this.h.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) HLCDatabase_Impl.this.h.get(i)).b(db);
                    }
                }
            }

            @Override
            protected void c(v0.g_2 db) {
                if (HLCDatabase_Impl.this.h != null) {
                    int size = HLCDatabase_Impl.this.h.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) HLCDatabase_Impl.this.h.get(i)).a(db);
                    }
                }
            }

            @Override
            public void d(v0.g_2 db) {
                // a is assigned and w runs before any callback's c, so callbacks see both done.
                HLCDatabase_Impl.this.a = db;
                HLCDatabase_Impl.this.w(db);
                if (HLCDatabase_Impl.this.h != null) {
                    int size = HLCDatabase_Impl.this.h.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) HLCDatabase_Impl.this.h.get(i)).c(db);
                    }
                }
            }

            @Override
            public void e(v0.g_2 db) {
            }

            @Override
            public void f(v0.g_2 db) {
                t0.c_2.a(db);
            }

            // Compares the expected schema of each table with the one found on disk.
            @Override
            protected RoomOpenHelper.ValidationResult g(v0.g_2 db) {
                // Capacity 7 equals the Button column count. Entries mirror the CREATE statement:
                // the boolean follows NOT NULL, and only id has 1 in the fourth slot.
                HashMap hashMap = new HashMap(7);
                hashMap.put("id", new t0.g_2.a_2("id", "TEXT", true, 1, null, 1));
                hashMap.put("type", new t0.g_2.a_2("type", "TEXT", false, 0, null, 1));
                hashMap.put("index", new t0.g_2.a_2("index", "INTEGER", true, 0, null, 1));
                hashMap.put("exposedToCloud", new t0.g_2.a_2("exposedToCloud", "INTEGER", true, 0, null, 1));
                hashMap.put("name", new t0.g_2.a_2("name", "TEXT", true, 0, null, 1));
                hashMap.put("icon", new t0.g_2.a_2("icon", "TEXT", true, 0, null, 1));
                hashMap.put("deviceId", new t0.g_2.a_2("deviceId", "TEXT", true, 0, null, 1));
                t0.g_2 expectedButton = new t0.g_2("Button", hashMap, new HashSet(0), new HashSet(0));
                t0.g_2 foundButton = t0.g_2.a(db, "Button");
                // The first mismatch returns at once, so later tables are not checked; the message
                // shows both shapes for diagnosis.
                if (!expectedButton.equals(foundButton)) {
                    return new RoomOpenHelper.ValidationResult(false, "Button(com.dortefen.homelink.connect.model.nimbus.Button).\n Expected:\n" + expectedButton + "\n Found:\n" + foundButton);
                }
                // Same rule for Device: six columns, all NOT NULL.
                HashMap hashMap2 = new HashMap(6);
                hashMap2.put("id", new t0.g_2.a_2("id", "TEXT", true, 1, null, 1));
                hashMap2.put("name", new t0.g_2.a_2("name", "TEXT", true, 0, null, 1));
                hashMap2.put("type", new t0.g_2.a_2("type", "TEXT", true, 0, null, 1));
                hashMap2.put("icon", new t0.g_2.a_2("icon", "TEXT", true, 0, null, 1));
                hashMap2.put("service_id", new t0.g_2.a_2("service_id", "TEXT", true, 0, null, 1));
                hashMap2.put("is_connected", new t0.g_2.a_2("is_connected", "INTEGER", true, 0, null, 1));
                t0.g_2 expectedDevice = new t0.g_2("Device", hashMap2, new HashSet(0), new HashSet(0));
                t0.g_2 foundDevice = t0.g_2.a(db, "Device");
                if (!expectedDevice.equals(foundDevice)) {
                    return new RoomOpenHelper.ValidationResult(false, "Device(com.dortefen.homelink.connect.model.nimbus.Device).\n Expected:\n" + expectedDevice + "\n Found:\n" + foundDevice);
                }
                // UserDetails has ten columns; email, locale and expires_at are the nullable ones.
                HashMap hashMap3 = new HashMap(10);
                hashMap3.put("id", new t0.g_2.a_2("id", "TEXT", true, 1, null, 1));
                hashMap3.put("email", new t0.g_2.a_2("email", "TEXT", false, 0, null, 1));
                hashMap3.put("firstName", new t0.g_2.a_2("firstName", "TEXT", true, 0, null, 1));
                hashMap3.put("lastName", new t0.g_2.a_2("lastName", "TEXT", true, 0, null, 1));
                hashMap3.put("locale", new t0.g_2.a_2("locale", "TEXT", false, 0, null, 1));
                hashMap3.put("is_verified", new t0.g_2.a_2("is_verified", "INTEGER", true, 0, null, 1));
                hashMap3.put("email_invalid", new t0.g_2.a_2("email_invalid", "INTEGER", true, 0, null, 1));
                hashMap3.put("opt_in_dortefen_emails", new t0.g_2.a_2("opt_in_dortefen_emails", "INTEGER", true, 0, null, 1));
                hashMap3.put("agreed_to_terms", new t0.g_2.a_2("agreed_to_terms", "INTEGER", true, 0, null, 1));
                hashMap3.put("expires_at", new t0.g_2.a_2("expires_at", "TEXT", false, 0, null, 1));
                t0.g_2 expectedUserDetails = new t0.g_2("UserDetails", hashMap3, new HashSet(0), new HashSet(0));
                t0.g_2 foundUserDetails = t0.g_2.a(db, "UserDetails");
                if (!expectedUserDetails.equals(foundUserDetails)) {
                    return new RoomOpenHelper.ValidationResult(false, "UserDetails(com.dortefen.homelink.connect.model.nimbus.UserDetails).\n Expected:\n" + expectedUserDetails + "\n Found:\n" + foundUserDetails);
                }
                // Session has eleven columns; os, osVersion, modelYear and options are the
                // nullable ones.
                HashMap hashMap4 = new HashMap(11);
                hashMap4.put("id", new t0.g_2.a_2("id", "TEXT", true, 1, null, 1));
                hashMap4.put("userId", new t0.g_2.a_2("userId", "TEXT", true, 0, null, 1));
                hashMap4.put("uniqueId", new t0.g_2.a_2("uniqueId", "TEXT", true, 0, null, 1));
                hashMap4.put("type", new t0.g_2.a_2("type", "TEXT", true, 0, null, 1));
                hashMap4.put("version", new t0.g_2.a_2("version", "TEXT", true, 0, null, 1));
                hashMap4.put("os", new t0.g_2.a_2("os", "TEXT", false, 0, null, 1));
                hashMap4.put("osVersion", new t0.g_2.a_2("osVersion", "TEXT", false, 0, null, 1));
                hashMap4.put("make", new t0.g_2.a_2("make", "TEXT", true, 0, null, 1));
                hashMap4.put("model", new t0.g_2.a_2("model", "TEXT", true, 0, null, 1));
                hashMap4.put("modelYear", new t0.g_2.a_2("modelYear", "TEXT", false, 0, null, 1));
                hashMap4.put("options", new t0.g_2.a_2("options", "TEXT", false, 0, null, 1));
                t0.g_2 expectedSession = new t0.g_2("Session", hashMap4, new HashSet(0), new HashSet(0));
                t0.g_2 foundSession = t0.g_2.a(db, "Session");
                // Reaching here means the first three tables matched, so a Session match means the
                // whole schema is valid.
                if (expectedSession.equals(foundSession)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                return new RoomOpenHelper.ValidationResult(false, "Session(com.dortefen.homelink.connect.model.nimbus.Session).\n Expected:\n" + expectedSession + "\n Found:\n" + foundSession);
            }
        }, "b25520b9005ef5f94110e86f3ea001c2", "9a62fad67bce58a25c680aaca4e83108");
        v0.h_2.b_2 helperConfig = v0.h_2.b_2.a(configuration.b).c(configuration.c).b(openHelper);
        return configuration.a.a(helperConfig.a());
    }

    @Override
    public List<s0.b_2> k(Map<Class<? extends s0.a_2>, s0.a_2> map) {
        // An empty list; no automatic migration is supplied.
        return Arrays.asList(new s0.b_2[0]);
    }

    @Override
    public Set<Class<? extends s0.a_2>> p() {
        return new HashSet();
    }

    // Maps each DAO type to the type converters its implementation requires.
    @Override
    protected Map<Class<?>, List<Class<?>>> q() {
        // Every DAO this database serves needs an entry, MiscDao included.
        HashMap hashMap = new HashMap();
        hashMap.put(ButtonDao.class, ButtonDao_Impl.getRequiredConverters());
        hashMap.put(DeviceDao.class, DeviceDao_Impl.getRequiredConverters());
        hashMap.put(UserDetailsDao.class, UserDetailsDao_Impl.getRequiredConverters());
        hashMap.put(MiscDao.class, MiscDao_Impl.getRequiredConverters());
        return hashMap;
    }

    /**
     * Double-checked locking: the fast path skips the lock, and the re-check under the lock keeps
     * two threads from each building a DAO.
     */
    @Override
    public ButtonDao getPrimaryDao() {
        ButtonDao buttonDao2;
        if (this.buttonDao != null) {
            return this.buttonDao;
        }
        synchronized (this) {
            if (this.buttonDao == null) {
                this.buttonDao = new ButtonDao_Impl(this);
            }
            buttonDao2 = this.buttonDao;
        }
        return buttonDao2;
    }

    @Override
    public DeviceDao getSecondaryDao() {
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
    public UserDetailsDao getTertiaryDao() {
        UserDetailsDao userDetailsDao;
        if (this.sessionDao != null) {
            return this.sessionDao;
        }
        synchronized (this) {
            if (this.sessionDao == null) {
                this.sessionDao = new UserDetailsDao_Impl(this);
            }
            userDetailsDao = this.sessionDao;
        }
        return userDetailsDao;
    }

    // Deletes all rows, then checkpoints the log and vacuums when no transaction is open.
    @Override
    public void f() {
        super.c();
        v0.g_2 db = super.n().n0();
        try {
            super.e();
            // No table declares a foreign key, so the delete order does not matter.
            db.p("DELETE FROM `Button`");
            db.p("DELETE FROM `Device`");
            db.p("DELETE FROM `UserDetails`");
            db.p("DELETE FROM `Session`");
            super.E();
        } finally {
            // Sits in finally, so j runs and the checkpoint is tried even when a DELETE throws.
            super.j();
            db.q0("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite rejects VACUUM inside an open transaction.
            if (!db.P()) {
                db.p("VACUUM");
            }
        }
    }
}
