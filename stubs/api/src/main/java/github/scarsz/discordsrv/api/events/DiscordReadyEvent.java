// Stand-in for github.scarsz.discordsrv.api.events.DiscordReadyEvent (DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.api.events;

// Fired once the Discord connection is ready.
public class DiscordReadyEvent extends Event {
}
