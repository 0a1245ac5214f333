package app.tasks;

/**
 * Marker type in the BlockingCallback constructor; it carries no members and callers pass null.
 */
interface AccessMarker {
}
