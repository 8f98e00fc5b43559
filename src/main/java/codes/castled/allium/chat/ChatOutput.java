/*
 * Turns a chat format string and its named parts into serialized Minecraft component JSON,
 * building two variants per message: one for ordinary viewers and one for staff, where the hover
 * target also offers message deletion. prepare rewrites legacy placeholders and swaps each used
 * part token for a marker code point. It then parses the template and rebuilds each marker from
 * its part, adding hover and click decorations taken from the chat-hover configuration. Hooks let
 * callers expand text, resolve named glyphs and wrap hover lines in frames; render uses PLAIN,
 * which does none of these. Both variants are tagged with the message id so ChatPacketMirror can
 * recognise and cancel them later.
 */
package codes.castled.allium.chat;

import codes.castled.allium.text.FormattedText;
import codes.castled.allium.text.SpigotComponents;
import codes.castled.allium.text.TextFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public final class ChatOutput {
    private ChatOutput() {}

    /**
     * Maps legacy and third-party placeholder spellings to the brace tokens used internally; both
     * display-name forms and the nickname placeholder collapse to {name}.
     */
    private static final Map<String, String> TOKENS = Map.ofEntries(
            Map.entry("<message>", "{message}"), Map.entry("<prefix>", "{prefix}"),
            Map.entry("<suffix>", "{suffix}"), Map.entry("<display_name>", "{name}"),
            Map.entry("<name>", "{name}"), Map.entry("<player>", "{player}"),
            Map.entry("%allium_nickname%", "{name}"), Map.entry("%allium_gradientdisplayname%", "{gradient_name}"),
            Map.entry("%gradient_displayname%", "{gradient_name}"), Map.entry("%luckperms_prefix%", "{prefix}"),
            Map.entry("%luckperms_suffix%", "{suffix}")
    );
    /**
     * These parts identify the sender and so receive hover and click decorations; substitute also
     * fills them into hover and click text.
     */
    private static final Set<String> IDENTITY = Set.of("name", "gradient_name", "player", "discord_username", "prefix", "suffix");
    /**
     * Matches a whole hover line of [frame] or [frame:NAME], ignoring case; group 1 is the
     * optional name.
     */
    private static final Pattern FRAME = Pattern.compile("\\[frame(?::([^\\]]*))?\\]", Pattern.CASE_INSENSITIVE);
    /**
     * Matches an inline glyph reference such as <glyph:icons/star>; the name may contain only
     * letters, digits and _ . / -.
     */
    private static final Pattern GLYPH = Pattern.compile("<glyph:([a-zA-Z0-9_./-]+)>");
    /**
     * These are the caller's extension points. expand rewrites text before parsing, and glyph
     * resolves a glyph name to a component, or to null to drop it. frame builds a framed hover
     * from a frame name and its lines, or returns null to fall back to plain joined lines.
     */
    record Hooks(java.util.function.UnaryOperator<String> expand, Function<String, BaseComponent> glyph,
                 BiFunction<String, List<BaseComponent[]>, BaseComponent[]> frame) {
        static final Hooks PLAIN = new Hooks(java.util.function.UnaryOperator.identity(), g -> null,
                (name, lines) -> null);
    }

    record Audience(String ordinary, String staff) {
        /**
         * Any one of the three delete or staff permissions selects the staff variant.
         */
        String forViewer(Player viewer) {
            return viewer.hasPermission("allium.delmsg") || viewer.hasPermission("allium.deletemsg")
                    || viewer.hasPermission("allium.staff") ? staff : ordinary;
        }
    }

    /**
     * Holds the hover and click shared by every component of one identity part; either may be
     * null.
     */
    private record Decoration(HoverEvent hover, ClickEvent click) {
        void apply(BaseComponent component) {
            component.setHoverEvent(hover);
            component.setClickEvent(click);
        }
    }

    /** Renders the message for one viewer without any hooks. */
    static String render(String format, Map<String, FormattedText> parts, Player viewer, String id,
                         String target, String group, ConfigurationSection configuration) {
        return prepare(format, parts, id, target, group, configuration, Hooks.PLAIN).forViewer(viewer);
    }

    /**
     * Renders one JSON message in two variants: the ordinary one and the staff one, whose hover target
     * carries the delete hover and click.
     */
    static Audience prepare(String format, Map<String, FormattedText> parts, String id, String target,
                            String group, ConfigurationSection configuration, Hooks hooks) {
        String template = aliases(format);
        LinkedHashMap<Integer, String> slots = new LinkedHashMap<>();
        int next = 0;
        for (String key : parts.keySet()) {
            // The counter advances for every key, used or not, so markers follow the map's key
            // order: with keys message then name, the name slot is 0xE101. Only tokens present in
            // the template get a slot, and all occurrences of one token share a single marker.
            int code = 0xE100 + next++;
            String token = "{" + key + "}";
            if (template.contains(token)) {
                template = template.replace(token, Character.toString(code));
                slots.put(code, key);
            }
        }
        // Chooses which part carries the staff delete decoration; the default is prefix.
        String hoverTarget = configuration.getString("chat-hover.delete-hover-mode", "prefix").toLowerCase(Locale.ROOT);
        // player always falls back to name. prefix or suffix also fall back to name when that part
        // is absent from the format or renders as blank text, so the delete hover lands on visible
        // text. Any other configured value is kept unchanged.
        if (hoverTarget.equals("player") || (hoverTarget.equals("prefix") || hoverTarget.equals("suffix"))
                && (!slots.containsValue(hoverTarget) || parts.get(hoverTarget).toPlainText().isBlank())) hoverTarget = "name";
        ArrayList<BaseComponent> ordinary = new ArrayList<>();
        ArrayList<BaseComponent> staff = new ArrayList<>();
        HashMap<String, Decoration> ordinaryTargets = new HashMap<>();
        HashMap<String, Decoration> staffTargets = new HashMap<>();
        // Expansion runs after the markers are placed, so braces it leaves behind are not turned
        // into parts; each parsed glyph is either literal text or a marker.
        for (FormattedText.StyledGlyph glyph : TextFormatter.parse(hooks.expand().apply(template)).glyphs()) {
            String part = slots.get(glyph.codePoint());
            // A marker glyph is replaced by its whole part. Where the part has no style of its
            // own, it inherits the color and decorations written around the token in the format.
            BaseComponent[] copies = SpigotComponents.of(part == null ? new FormattedText(List.of(glyph))
                    : inherit(parts.get(part), glyph));
            if (part != null && IDENTITY.contains(part)) {
                // Every identity part except prefix and suffix shares the "name" decoration.
                String audiencePart = !part.equals("prefix") && !part.equals("suffix") ? "name" : part;
                // discord_username has no configuration section of its own. It is decorated only
                // when the name decoration is the staff hover target, and any decoration it
                // creates is built with a null section.
                boolean configured = !part.equals("discord_username");
                if (configured || audiencePart.equals(hoverTarget)) {
                    ConfigurationSection section = configured
                            ? section(configuration, group, audiencePart) : null;
                    // Decorations are cached per audience part, so all name-like parts in one
                    // message share one hover and click, and each is built at most once.
                    Decoration ordinaryHover = ordinaryTargets.computeIfAbsent(audiencePart, ignored -> decoration(
                            section, parts, target, group, id, false, hooks));
                    // Staff get a separate delete decoration only on the hover target; every other
                    // part reuses the ordinary decoration.
                    Decoration staffHover = audiencePart.equals(hoverTarget) ? staffTargets.computeIfAbsent(
                            audiencePart, ignored -> decoration(section, parts, target, group, id, true, hooks)) : ordinaryHover;
                    for (BaseComponent copy : copies) {
                        // Each variant needs its own component instance because applying a
                        // decoration mutates the component.
                        BaseComponent moderatorCopy = copy.duplicate();
                        ordinaryHover.apply(copy);
                        staffHover.apply(moderatorCopy);
                        ordinary.add(copy);
                        staff.add(moderatorCopy);
                    }
                    continue;
                }
            }
            // The same instances go into both lists; nothing in this method mutates them after
            // this point.
            ordinary.addAll(Arrays.asList(copies));
            staff.addAll(Arrays.asList(copies));
        }
        return new Audience(tag(ordinary, id), tag(staff, id));
    }

    private static String tag(List<BaseComponent> components, String id) {
        // Serializes the components as one array and attaches the per-message id marker, which
        // ChatPacketMirror later reads back to cancel deleted messages.
        String json = ComponentSerializer.toString(components.toArray(BaseComponent[]::new));
        return ChatIdentity.tag(json, "allium:chat:id:" + id);
    }

    /**
     * Tries the group's own section first, then the default group. For group vip and key name, it
     * tries chat-hover.groups.vip.name and then chat-hover.groups.default.name; it returns null
     * when neither exists.
     */
    private static ConfigurationSection section(ConfigurationSection configuration, String group, String key) {
        ConfigurationSection grouped = configuration.getConfigurationSection(
                "chat-hover.groups." + group + "." + key);
        return grouped == null
                ? configuration.getConfigurationSection("chat-hover.groups.default." + key) : grouped;
    }

    private static Decoration decoration(ConfigurationSection section, Map<String, FormattedText> parts,
                                         String target, String group, String messageId, boolean staff,
                                         Hooks hooks) {
        // hover may be a single string or a list; a missing section yields no lines.
        List<String> hoverLines = section == null ? List.of() : section.isString("hover")
                ? List.of(section.getString("hover")) : section.getStringList("hover");
        List<BaseComponent[]> lines = new ArrayList<>();
        String frame = null;
        // Each line except a frame directive is split on newlines, and empty pieces are kept, so a
        // trailing newline adds a blank hover line.
        for (String line : hoverLines) {
            // Hover lines get legacy formatting codes for identity parts because they are parsed
            // into components again.
            String raw = hooks.expand().apply(substitute(line, parts, target, group, true));
            Matcher matcher = FRAME.matcher(raw.strip());
            // Only the first line that is exactly a frame directive sets the frame, and that line
            // is dropped; later directive lines are treated as text. An absent or invalid name,
            // such as [frame:my frame], becomes auto.
            if (frame == null && matcher.matches()) {
                String name = matcher.group(1);
                frame = name == null || !name.matches("[a-zA-Z0-9_]{1,48}") ? "auto" : name;
            } else for (String value : raw.split("\\n", -1)) lines.add(glyphs(value, hooks));
        }
        if (staff) {
            // Staff hovers end with a blank separator (added only if the last line is not already
            // empty), then the delete prompt, then the message id.
            if (!lines.isEmpty() && lines.get(lines.size() - 1).length > 0) lines.add(new BaseComponent[0]);
            lines.add(SpigotComponents.of(TextFormatter.parse("&cClick to delete this message")));
            lines.add(SpigotComponents.of(TextFormatter.parse("&8[&f" + messageId + "&8]")));
        }
        // The frame hook receives an immutable copy of the lines; when there is no frame or the
        // hook returns null, the lines are joined with newlines instead.
        BaseComponent[] framed = frame == null ? null : hooks.frame().apply(frame, List.copyOf(lines));
        BaseComponent[] hover = framed == null ? join(lines) : framed;
        // No lines means no hover at all, even when a frame was named; staff hovers always have
        // lines.
        HoverEvent hoverEvent = lines.isEmpty() ? null : new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new BaseComponent[] {new TextComponent(hover)});
        // For staff, clicking suggests the delete command for this id instead of the configured
        // action.
        ClickEvent click = staff ? new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/delmsg " + messageId)
                : configuredClick(section, parts, target, group, hooks);
        return new Decoration(hoverEvent, click);
    }

    private static ClickEvent configuredClick(ConfigurationSection section, Map<String, FormattedText> parts,
                                              String target, String group, Hooks hooks) {
        if (section == null) return null;
        // An unknown action name disables the click; a missing action defaults to suggest-command.
        ClickEvent.Action action = switch (section.getString("action", "suggest-command").toLowerCase(Locale.ROOT)) {
            case "run-command" -> ClickEvent.Action.RUN_COMMAND;
            case "open-url" -> ClickEvent.Action.OPEN_URL;
            case "copy-to-clipboard" -> ClickEvent.Action.COPY_TO_CLIPBOARD;
            case "suggest-command" -> ClickEvent.Action.SUGGEST_COMMAND;
            default -> null;
        };
        if (action == null) return null;
        String value = section.getString("click", "");
        // Clipboard actions read content first and fall back to the click value.
        if (action == ClickEvent.Action.COPY_TO_CLIPBOARD) value = section.getString("content", value);
        // Click values get plain text for parts, because they are sent verbatim rather than parsed
        // as formatting.
        value = hooks.expand().apply(substitute(value, parts, target, group, false));
        // An empty value after substitution means no click.
        return value.isEmpty() ? null : new ClickEvent(action, value);
    }

    /** Rewrites legacy placeholder syntax to the canonical braces. */
    private static String aliases(String text) {
        // Applies plain string replacement for every alias, in the map's iteration order.
        for (Map.Entry<String, String> alias : TOKENS.entrySet())
            text = text.replace(alias.getKey(), alias.getValue());
        return text;
    }

    private static String substitute(String template, Map<String, FormattedText> parts,
                                     String target, String group, boolean legacy) {
        // {player} and {group} are filled from the arguments before the identity loop, so target
        // takes precedence over a player part. Identity parts missing from the map leave their
        // token untouched.
        String value = aliases(template).replace("{player}", target).replace("{group}", group);
        for (String key : IDENTITY) {
            FormattedText part = parts.get(key);
            if (part != null) value = value.replace("{" + key + "}", legacy ? part.toLegacy() : part.toPlainText());
        }
        return value;
    }

    private static BaseComponent[] glyphs(String value, Hooks hooks) {
        // Text without any glyph tag is parsed directly.
        Matcher matcher = GLYPH.matcher(value);
        if (!matcher.find()) return SpigotComponents.of(TextFormatter.parse(value));
        ArrayList<BaseComponent> result = new ArrayList<>();
        StringBuilder sanitized = new StringBuilder();
        ArrayList<BaseComponent> glyphs = new ArrayList<>();
        do {
            String name = matcher.group(1);
            BaseComponent component = hooks.glyph().apply(name);
            // A resolved glyph is replaced by a marker code point, 0xF0000 plus its index in
            // glyphs; an unresolved tag is simply removed.
            String marker = component == null ? "" : Character.toString(0xF0000 + glyphs.size());
            if (component != null) glyphs.add(component);
            matcher.appendReplacement(sanitized, marker);
        } while (matcher.find());
        matcher.appendTail(sanitized);
        ArrayList<FormattedText.StyledGlyph> pending = new ArrayList<>();
        // After formatting is parsed, the text between markers is flushed as one styled run before
        // each glyph component: A<glyph:x>B with x resolved gives A's components, then x's
        // component, then B's.
        for (FormattedText.StyledGlyph glyph : TextFormatter.parse(sanitized.toString()).glyphs()) {
            int index = glyph.codePoint() - 0xF0000;
            if (index >= 0 && index < glyphs.size()) {
                // pending is copied because it is cleared and refilled right after this call.
                result.addAll(Arrays.asList(SpigotComponents.of(new FormattedText(List.copyOf(pending)))));
                pending.clear();
                result.add(glyphs.get(index));
            } else pending.add(glyph);
        }
        result.addAll(Arrays.asList(SpigotComponents.of(new FormattedText(pending))));
        return result.toArray(BaseComponent[]::new);
    }

    /**
     * Separates lines with newline components; a line given as an empty array becomes a blank
     * line.
     */
    private static BaseComponent[] join(List<BaseComponent[]> lines) {
        ArrayList<BaseComponent> result = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) result.add(new TextComponent("\n"));
            result.addAll(Arrays.asList(lines.get(i)));
        }
        return result.toArray(BaseComponent[]::new);
    }

    /** Glyphs without their own color or decorations take them from the given glyph. */
    public static FormattedText inherit(FormattedText candidate, FormattedText.StyledGlyph defaults) {
        ArrayList<FormattedText.StyledGlyph> result = new ArrayList<>();
        for (FormattedText.StyledGlyph glyph : candidate.glyphs()) {
            // Color is treated as a unit: a glyph keeps its own color if it has an RGB value other
            // than -1 or a legacy color char. Decorations fall back to the defaults only when the
            // glyph's bitfield is 0.
            boolean ownColor = glyph.rgb() != -1 || glyph.legacyColorChar() != '\0';
            result.add(new FormattedText.StyledGlyph(glyph.codePoint(),
                    ownColor ? glyph.rgb() : defaults.rgb(),
                    ownColor ? glyph.legacyColorChar() : defaults.legacyColorChar(),
                    glyph.decorations() != 0 ? glyph.decorations() : defaults.decorations()));
        }
        return new FormattedText(result);
    }

    /** Sends a Minecraft Component JSON message as SYSTEM. */
    public static void send(Player viewer, String json) {
        // Parses the JSON back into components before sending them.
        viewer.spigot().sendMessage(ChatMessageType.SYSTEM, ComponentSerializer.parse(json));
    }

    /** Sends the message tagged as a replay, so the packet mirror does not record it again. */
    public static void replay(Player viewer, String json) {
        // ChatPacketMirror returns early for packets whose metadata is marked as a replay.
        send(viewer, ChatIdentity.tag(json, "allium:chat:replay"));
    }

    /**
     * Serializes a single text component holding ChatClear.blankLine(lines).
     */
    public static String blank(int lines) {
        return ComponentSerializer.toString(new TextComponent(ChatClear.blankLine(lines)));
    }
}
