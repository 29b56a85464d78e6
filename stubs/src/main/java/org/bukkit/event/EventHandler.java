// Stand-in for the Bukkit API type of this name (not the real one); a real server supplies it.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {

    EventPriority priority() default EventPriority.NORMAL;

    /** When true, the handler is skipped once the event is cancelled. */
    boolean ignoreCancelled() default false;
}
