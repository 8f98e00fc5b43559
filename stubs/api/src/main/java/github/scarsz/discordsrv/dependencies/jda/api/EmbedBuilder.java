// Stand-in for github.scarsz.discordsrv.dependencies.jda.api.EmbedBuilder, written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.jda.api;

public class EmbedBuilder {
}
