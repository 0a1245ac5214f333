package app.dao

/**
 * Access to the Device table. The statements DeviceDao_Impl prepares (insert or replace, delete all,
 * delete by type) are not reached through any method yet, so the interface declares none.
 */
interface DeviceDao
