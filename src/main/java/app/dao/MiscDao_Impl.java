/*
 * Implements MiscDao with no members except a converter list that is always empty.
 */
package app.dao;

import java.util.Collections;
import java.util.List;

public final class MiscDao_Impl implements MiscDao {

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
