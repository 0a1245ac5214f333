package app.collections;

import java.util.Collection;

import markers.CollectionMarker;

/**
 * Joins the Collection<Object> contract with the CollectionMarker type.
 */
public class ObjectCollection implements Collection<Object>, CollectionMarker {
}
