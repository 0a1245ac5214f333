/*
 * Runs the app's Core against the Robolectric application and checks the UserDetails table through
 * its DAO and its LiveData. Writes and counts run on worker threads, since Room refuses queries on
 * the main thread by default, while observer callbacks land on the main looper and need settle to
 * reach `seen`.
 */
package core

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.dortefen.homelink.connect.model.nimbus.UserDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

/** The database round trip: a stored user replaces the row with its id, and clearAll empties it. */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    @Test fun storesReplacesAndClears() {
        val core = Core(RuntimeEnvironment.getApplication())
        val dao = core.database.userDetailsDao
        fun count(): Int {
            // Stays -1 if the query thread fails, which then fails the count assertion.
            var rows = -1
            thread { rows = core.database.query("SELECT COUNT(*) FROM UserDetails", null).use { it.moveToFirst(); it.getInt(0) } }.join()
            return rows
        }
        // Fifty rounds of 20 ms sleeps and looper runs, about a second, for the LiveData's
        // background query to post its result.
        fun settle() = repeat(50) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        val user = UserDetails("u1", "ann@example.com", "Ann", "Lee", null, true, false, false, true, null)
        // Both inserts use id "u1"; a single row holding "Anne" shows the second replaced the
        // first.
        thread { dao.insert(user); dao.insert(user.copy(firstName = "Anne")) }.join()
        assertEquals(1, count())
        var seen: UserDetails? = null
        dao.getUserDetails().observeForever { seen = it }
        settle()
        assertEquals(user.copy(firstName = "Anne"), seen)
        thread { core.clearAll() }.join()
        assertEquals(0, count())
        settle()
        // After clearAll the observer receives null, so an empty table reads as no user.
        assertNull(seen)
        core.database.close()
    }
}
