// Stand-in for github.scarsz.discordsrv.api.events.Event (DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.api.events;

// Base of the events DiscordSRV passes to subscribed listeners.
public abstract class Event {
}
