/*
 * Describes a target type, its parent description and its subscriber method entries.
 */
package app.meta;

import org.greenrobot.eventbus.SubscriberMethod;

public interface TypeMeta {
   Class<?> getTargetType();

   TypeMeta getParent();

   SubscriberMethod[] getEntries();
}
