package core

import android.content.Context
import androidx.room.Room
import com.dortefen.homelink.connect.database.HLCDatabase

/**
 * The app's local store: opens the HLCDatabase (schema 13, see HLCDatabase_Impl). Room opens the
 * file on first use, so building it here does no disk work.
 */
class Core(context: Context) {
    val database: HLCDatabase =
        Room.databaseBuilder(context, HLCDatabase::class.java, DATABASE_NAME).build()

    /** Empties every table. It must run off the main thread (sign-out calls it on a worker thread). */
    fun clearAll() = database.clearAllTables()

    companion object {
        const val DATABASE_NAME = "hlc.db"
    }
}
