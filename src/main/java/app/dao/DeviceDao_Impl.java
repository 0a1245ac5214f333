/*
 * Persists Device rows through Room. The constructor prepares an insert-or-replace adapter that
 * writes six Device properties, plus two shared delete statements: one clears the table and one is
 * filtered by type. Each is tied to the database passed in and compiled from its createQuery text.
 */
package app.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.dortefen.homelink.connect.model.nimbus.Device;

import java.util.Collections;
import java.util.List;

public final class DeviceDao_Impl implements DeviceDao {
    private final RoomDatabase database;
    private final EntityInsertionAdapter<Device> __insertionAdapterOfDevice;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;
    private final SharedSQLiteStatement __preparedStmtOfDelete;

    public DeviceDao_Impl(RoomDatabase __db) {
        this.database = __db;
        this.__insertionAdapterOfDevice = new EntityInsertionAdapter<Device>(__db) {
            @Override
            public String createQuery() {
                // Insert-or-replace means a row that clashes on a unique or key column is replaced
                // instead of failing.
                return "INSERT OR REPLACE INTO `Device` (`id`,`name`,`type`,`icon`,`service_id`,`is_connected`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Device value) {
                // Slots 1 to 6 follow the column order in the query, and text properties that are
                // null are bound as SQL NULL.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getId());
                }
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                if (value.getType() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getType());
                }
                if (value.getIcon() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getIcon());
                }
                if (value.getServiceId() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getServiceId());
                }
                final int _tmp;
                // The connected flag is stored in is_connected as 1 or 0.
                _tmp = value.getConnected() ? 1 : 0;
                stmt.bindLong(6, _tmp);
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM Device";
                return _query;
            }
        };
        this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Binding NULL to the second slot makes the condition match every row, so the
                // statement then acts like the delete-all one. LIKE also honours % and _ patterns
                // in the bound type.
                final String _query = "DELETE FROM Device WHERE (type LIKE ? OR ? IS NULL)";
                return _query;
            }
        };
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
