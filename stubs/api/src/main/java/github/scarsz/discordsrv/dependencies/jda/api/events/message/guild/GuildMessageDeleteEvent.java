// Stand-in for github.scarsz.discordsrv.dependencies.jda.api.events.message.guild.GuildMessageDeleteEvent, written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.jda.api.events.message.guild;

public class GuildMessageDeleteEvent {
}
