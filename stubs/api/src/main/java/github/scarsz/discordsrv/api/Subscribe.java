// Stand-in for github.scarsz.discordsrv.api.Subscribe (DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Marks a one-parameter method of a subscribed listener as a handler for that event type.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
}
