package app.dao

/**
 * Access to the Button table. The statements ButtonDao_Impl prepares (insert or replace, delete by
 * device and type) are not reached through any method yet, so the interface declares none.
 */
interface ButtonDao
