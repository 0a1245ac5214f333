package app.dao

/**
 * A DAO with no statements; MiscDao_Impl implements it.
 */
interface MiscDao
