/*
 * Writes UserDetails rows and reads back the first one as observable data through Room. insert
 * copies ten UserDetails properties into an insert-or-replace statement inside a transaction, and
 * deleteAll clears the table through a shared statement. getUserDetails returns a LiveData whose
 * query reruns when Room's invalidation tracker reports a change to the table, such as one made by
 * insert or deleteAll. Booleans cross the boundary as 1/0 integers in both directions, and text
 * properties may be null.
 */
package app.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.dortefen.homelink.connect.model.nimbus.UserDetails;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class UserDetailsDao_Impl implements UserDetailsDao {
    private final RoomDatabase database;
    /**
     * Shared by every insert call; its bind method fills slots 1 to 10 in the order of the column
     * list in its query.
     */
    private final EntityInsertionAdapter<UserDetails> __insertionAdapterOfUserDetails;
    /**
     * Compiled once, handed out by acquire and taken back by release, so deleteAll can reuse it.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public UserDetailsDao_Impl(RoomDatabase __db) {
        this.database = __db;
        this.__insertionAdapterOfUserDetails = new EntityInsertionAdapter<UserDetails>(__db) {
            @Override
            public String createQuery() {
                // A row that conflicts on a unique or key column is replaced rather than causing a
                // failure.
                return "INSERT OR REPLACE INTO `UserDetails` (`id`,`email`,`firstName`,`lastName`,`locale`,`is_verified`,`email_invalid`,`opt_in_dortefen_emails`,`agreed_to_terms`,`expires_at`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, UserDetails value) {
                // Null text properties are bound as SQL NULL; the four booleans below cannot be
                // null and are always bound.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getId());
                }
                if (value.getEmail() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getEmail());
                }
                if (value.getFirstName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getFirstName());
                }
                if (value.getLastName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getLastName());
                }
                if (value.getLocale() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getLocale());
                }
                final int _tmp;
                // true becomes 1 and false 0, which the reader turns back into a boolean with a
                // nonzero test.
                _tmp = value.isVerified() ? 1 : 0;
                stmt.bindLong(6, _tmp);
                final int _tmp_1;
                _tmp_1 = value.getEmailInvalid() ? 1 : 0;
                stmt.bindLong(7, _tmp_1);
                final int _tmp_2;
                _tmp_2 = value.getOptInEmails() ? 1 : 0;
                stmt.bindLong(8, _tmp_2);
                final int _tmp_3;
                _tmp_3 = value.getAgreedToTerms() ? 1 : 0;
                stmt.bindLong(9, _tmp_3);
                if (value.getExpiresAt() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getExpiresAt());
                }
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM UserDetails";
                return _query;
            }
        };
    }

    /**
     * The list is always empty because every column is bound and read with built-in text and
     * integer calls.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public LiveData<UserDetails> getUserDetails() {
        final String _sql = "SELECT * FROM UserDetails";
        // The query takes no arguments, so the statement is acquired with zero bind slots.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Watches only the UserDetails table, and false means the callable runs outside a
        // transaction. The LiveData runs the callable again each time that table is invalidated.
        return this.database.getInvalidationTracker().createLiveData(new String[]{"UserDetails"}, false, new Callable<UserDetails>() {
            @Override
            public UserDetails call() throws Exception {
                // Runs the query without copying the cursor and without a cancellation signal.
                final Cursor _cursor = DBUtil.query(UserDetailsDao_Impl.this.database, _statement, false, null);
                try {
                    // Column positions are found by name, so the column order that SELECT *
                    // returns does not matter; a missing column throws.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
                    final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
                    final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
                    final int _cursorIndexOfLocale = CursorUtil.getColumnIndexOrThrow(_cursor, "locale");
                    final int _cursorIndexOfIsVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "is_verified");
                    final int _cursorIndexOfEmailInvalid = CursorUtil.getColumnIndexOrThrow(_cursor, "email_invalid");
                    final int _cursorIndexOfOptInEmails = CursorUtil.getColumnIndexOrThrow(_cursor, "opt_in_dortefen_emails");
                    final int _cursorIndexOfAgreedToTerms = CursorUtil.getColumnIndexOrThrow(_cursor, "agreed_to_terms");
                    final int _cursorIndexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "expires_at");
                    final UserDetails _result;
                    // Only the first row is read. With an empty table the result is null, so
                    // observers must handle a null value.
                    if (_cursor.moveToFirst()) {
                        final String _tmpId;
                        // Each nullable column is checked for NULL first, so a null text value
                        // stays null instead of being read.
                        if (_cursor.isNull(_cursorIndexOfId)) {
                            _tmpId = null;
                        } else {
                            _tmpId = _cursor.getString(_cursorIndexOfId);
                        }
                        final String _tmpEmail;
                        if (_cursor.isNull(_cursorIndexOfEmail)) {
                            _tmpEmail = null;
                        } else {
                            _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                        }
                        final String _tmpFirstName;
                        if (_cursor.isNull(_cursorIndexOfFirstName)) {
                            _tmpFirstName = null;
                        } else {
                            _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
                        }
                        final String _tmpLastName;
                        if (_cursor.isNull(_cursorIndexOfLastName)) {
                            _tmpLastName = null;
                        } else {
                            _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
                        }
                        final String _tmpLocale;
                        if (_cursor.isNull(_cursorIndexOfLocale)) {
                            _tmpLocale = null;
                        } else {
                            _tmpLocale = _cursor.getString(_cursorIndexOfLocale);
                        }
                        final boolean _tmpIsVerified;
                        final int _tmp;
                        // Any nonzero value counts as true, so a stored 2 reads as true.
                        _tmp = _cursor.getInt(_cursorIndexOfIsVerified);
                        _tmpIsVerified = _tmp != 0;
                        final boolean _tmpEmailInvalid;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfEmailInvalid);
                        _tmpEmailInvalid = _tmp_1 != 0;
                        final boolean _tmpOptInEmails;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfOptInEmails);
                        _tmpOptInEmails = _tmp_2 != 0;
                        final boolean _tmpAgreedToTerms;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfAgreedToTerms);
                        _tmpAgreedToTerms = _tmp_3 != 0;
                        final String _tmpExpiresAt;
                        if (_cursor.isNull(_cursorIndexOfExpiresAt)) {
                            _tmpExpiresAt = null;
                        } else {
                            _tmpExpiresAt = _cursor.getString(_cursorIndexOfExpiresAt);
                        }
                        _result = new UserDetails(_tmpId, _tmpEmail, _tmpFirstName, _tmpLastName, _tmpLocale, _tmpIsVerified, _tmpEmailInvalid, _tmpOptInEmails, _tmpAgreedToTerms, _tmpExpiresAt);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // The cursor is closed on every path, including when reading a column throws.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The query statement is released back to Room's pool only when this callable is
                // garbage collected, since the LiveData may run it many times.
                _statement.release();
            }
        });
    }

    @Override
    public void insert(final UserDetails userDetails) {
        // Room's check against running this blocking call while a suspending transaction is in
        // progress.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.__insertionAdapterOfUserDetails.insert(userDetails);
            // Marking success before endTransaction commits the insert. If insert throws, this
            // line is skipped and endTransaction rolls the insert back.
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        this.database.assertNotSuspendingTransaction();
        // The shared statement is acquired before the transaction and released in finally after it
        // ends, so it returns for reuse even if the delete throws.
        final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
        this.database.beginTransaction();
        try {
            // The returned count of deleted rows is discarded here.
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.__preparedStmtOfDeleteAll.release(_stmt);
        }
    }
}
