// Stand-in for github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed (JDA bundled in DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

import java.time.OffsetDateTime;
import java.util.List;

// A built embed, as EmbedBuilder produces it.
public record MessageEmbed(String title, String description, int color, OffsetDateTime timestamp, List<Field> fields,
        String footer) {
    public record Field(String name, String value, boolean inline) {}
}
