// Stand-in for github.scarsz.discordsrv.dependencies.jda.api.entities.Message, written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public interface Message {
}
