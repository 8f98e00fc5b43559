// Stand-in for github.scarsz.discordsrv.dependencies.jda.api.JDA, written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.jda.api;

public interface JDA {
}
