/*
 * Room database whose generated subclass provides the button, device and user-details DAOs.
 */
package com.dortefen.homelink.connect.database

import androidx.room.RoomDatabase
import app.dao.ButtonDao
import app.dao.DeviceDao
import app.dao.UserDetailsDao

abstract class HLCDatabase : RoomDatabase() {
    abstract val buttonDao: ButtonDao

    abstract val deviceDao: DeviceDao

    abstract val userDetailsDao: UserDetailsDao
}
