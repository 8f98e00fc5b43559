// Stand-in for github.scarsz.discordsrv.DiscordSRV, written from the plug-in's calls.
package github.scarsz.discordsrv;

public class DiscordSRV {
}
