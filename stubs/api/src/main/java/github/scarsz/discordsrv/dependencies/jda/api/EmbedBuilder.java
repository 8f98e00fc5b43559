// Stand-in for github.scarsz.discordsrv.dependencies.jda.api.EmbedBuilder (JDA bundled in DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.jda.api;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.List;

import github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed;

/**
 * Collects the parts of an embed and builds a MessageEmbed, throwing only when nothing is set;
 * unlike JDA, neither the setters nor build check text lengths, and setTitle accepts an empty
 * title, which JDA rejects.
 */
public class EmbedBuilder {
    // Discord's "no colour" value.
    private static final int NO_COLOR = 0x1FFFFFFF;
    private final List<MessageEmbed.Field> fields = new ArrayList<>();
    private String title;
    private String description;
    private int color = NO_COLOR;
    private OffsetDateTime timestamp;
    private String footer;

    public EmbedBuilder setTitle(String title) { this.title = title; return this; }

    public EmbedBuilder setDescription(CharSequence description) {
        this.description = description == null ? null : description.toString();
        return this;
    }

    public EmbedBuilder setColor(int color) { this.color = color; return this; }

    public EmbedBuilder setTimestamp(TemporalAccessor temporal) {
        this.timestamp = temporal == null ? null
                : temporal instanceof Instant instant ? instant.atOffset(ZoneOffset.UTC) : OffsetDateTime.from(temporal);
        return this;
    }

    public EmbedBuilder addField(String name, String value, boolean inline) {
        fields.add(new MessageEmbed.Field(name, value, inline));
        return this;
    }

    public EmbedBuilder setFooter(String text) { this.footer = text; return this; }

    public MessageEmbed build() {
        if ((title == null || title.isEmpty()) && (description == null || description.isEmpty()) && fields.isEmpty()
                && timestamp == null && footer == null && color == NO_COLOR)
            throw new IllegalStateException("Cannot build an empty embed!");
        return new MessageEmbed(title, description, color, timestamp, List.copyOf(fields), footer);
    }
}
