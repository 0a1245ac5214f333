package app.collections;

import java.util.Collection;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * Joins the Collection<Object> contract with Kotlin's KMappedMarker type; subclasses supply the methods.
 */
public abstract class ObjectCollection implements Collection<Object>, KMappedMarker {
}
