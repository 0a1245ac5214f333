/*
 * Persists Button rows through Room. The constructor builds two helpers against the given
 * database: an insert-or-replace adapter that copies each Button's seven properties into statement
 * slots, and a reusable delete statement filtered by device and type. The enum type is stored as
 * text through __typeToDbString, and the flag is stored as an integer.
 */
package app.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.dortefen.homelink.connect.model.nimbus.Button;

import java.util.Collections;
import java.util.List;

public final class ButtonDao_Impl implements ButtonDao {
    private final RoomDatabase database;
    /**
     * Binds slots 1 to 7 in the same order as the column list of its query, so the two must change
     * together.
     */
    private final EntityInsertionAdapter<Button> __insertionAdapterOfButton;
    private final SharedSQLiteStatement __preparedStmtOfDelete;
    public ButtonDao_Impl(RoomDatabase __db) {
        this.database = __db;
        this.__insertionAdapterOfButton = new EntityInsertionAdapter<Button>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `Button` (`id`,`type`,`index`,`exposedToCloud`,`name`,`icon`,`deviceId`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Button value) {
                // Nullable text properties are bound as SQL NULL rather than as a string; index
                // and the flag are primitives and are always bound.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getId());
                }
                if (value.getType() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, __typeToDbString(value.getType()));
                }
                stmt.bindLong(3, value.getIndex());
                final int _tmp;
                // SQLite has no boolean type, so true is stored as 1 and false as 0.
                _tmp = value.getExposedToCloud() ? 1 : 0;
                stmt.bindLong(4, _tmp);
                if (value.getName() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getName());
                }
                if (value.getIcon() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getIcon());
                }
                if (value.getDeviceId() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getDeviceId());
                }
            }
        };
        this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // A filter whose second slot is bound to NULL is true for every row. With deviceId
                // NULL and type 'HomeLink', every HomeLink button goes. LIKE also treats % and _
                // in a bound value as wildcards.
                final String _query = "DELETE FROM Button WHERE (deviceId LIKE ? OR ? IS NULL) AND (type LIKE ? OR ? IS NULL)";
                return _query;
            }
        };
    }

    /**
     * Stores each enum constant under its own name, so SoftButton becomes "SoftButton". A null
     * type returns null, and any constant without a case throws IllegalArgumentException.
     */
    private String __typeToDbString(Button.Type _value) {
        if (_value == null) {
            return null;
        }
        String _tmp;
        switch (_value) {
            case SoftButton:
                _tmp = "SoftButton";
                break;
            case HomeLink:
                _tmp = "HomeLink";
                break;
            default:
                throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
        }
        return _tmp;
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
