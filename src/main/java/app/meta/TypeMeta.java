package app.meta;

import entries.MetaEntry;

/**
 * Describes a target type, its parent description and its entries.
 */
public interface TypeMeta {
   Class<?> getTargetType();

   TypeMeta getParent();

   MetaEntry[] getEntries();
}
