/*
 * Loads the plugin's configuration and language text from a data directory, first copying any
 * bundled default file that is missing or still holds a placeholder, then parsing config.yml and
 * one locale file into two YAML trees. The constructor runs reload immediately, so the trees are
 * filled before any getter is used. Later reload calls replace both trees and the locale as whole
 * references under the instance lock, and readers use whichever trees were last published. The
 * message method turns a language key into color-translated text, with placeholders applied and an
 * optional validated sound, using config.yml only for sound defaults.
 */
package codes.castled.allium.portable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The native configuration tree: {@code config.yml} plus the selected
 * {@code lang/&lt;locale&gt;.yml}. Bundled defaults (placed in resources at
 * {@value #RESOURCE_PREFIX}) are copied to the data folder when missing.
 */
public final class NativeConfig {

  private static final String RESOURCE_PREFIX = "allium-defaults/";
  /**
   * Paths are relative to the data directory and to the resource prefix; the entries under lang/
   * are copied into a lang subfolder.
   */
  private static final List<String> DEFAULT_FILES = Arrays.asList(
      "config.yml",
      "lang/en_US.yml",
      "lang/es_ES.yml",
      "info.txt",
      "rules.txt",
      "motd.txt",
      "custom.txt",
      "broadcasts.txt",
      "worth.yml",
      "rtp.yml",
      "hide.yml");

  private final Path dataDirectory;
  /**
   * Volatile lets unsynchronized getters see a tree swapped in by reload on another thread without
   * taking the lock.
   */
  private volatile NativeYaml config = NativeYaml.empty();
  private volatile NativeYaml lang = NativeYaml.empty();
  private volatile String activeLocale = "en_US";

  public NativeConfig(Path dataDirectory) {
    this.dataDirectory = dataDirectory;
    reload();
  }

  public Path dataDirectory() {
    return dataDirectory;
  }

  /**
   * Re-extracts missing defaults, reparses {@code config.yml}, and loads the
   * configured locale. Failed reads during reload fall back to an empty tree.
   */
  public synchronized void reload() {
    // Extraction runs first so that config.yml and lang/en_US.yml exist before the first parse.
    extractDefaults();
    try {
      this.config = NativeYaml.load(dataDirectory.resolve("config.yml"));
    } catch (IOException ignored) {
      this.config = NativeYaml.empty();
    }
    String requested = config.getString("settings.locale", "en_US").trim();
    // Only 2 to 16 letters, digits, underscores or hyphens are accepted, so a value with dots or
    // slashes, such as "../x", falls back to en_US and cannot leave the lang folder.
    if (!requested.matches("[A-Za-z0-9_-]{2,16}")) {
      requested = "en_US";
    }
    Path langFile = dataDirectory.resolve("lang").resolve(requested + ".yml");
    // A valid but absent locale also falls back to en_US, and activeLocale then reports en_US, the
    // file actually loaded.
    if (!Files.isRegularFile(langFile)) {
      requested = "en_US";
      langFile = dataDirectory.resolve("lang").resolve("en_US.yml");
    }
    this.activeLocale = requested;
    try {
      this.lang = NativeYaml.load(langFile);
    } catch (IOException ignored) {
      this.lang = NativeYaml.empty();
    }
  }

  public NativeYaml raw() {
    return config;
  }

  /** The active language tree. */
  public NativeYaml langRaw() {
    return lang;
  }

  public String activeLocale() {
    return activeLocale;
  }

  /** The color-translated message prefix. */
  public String prefix() {
    String p = lang.getString("prefix", "&8[&dAllium&8]&r");
    return NativePlayerInfo.translateColorCodes(p);
  }

  /** A formatted message: prefix-substituted and color-translated. */
  public String format(String key, String fallback, String... placeholders) {
    return message(key, fallback, placeholders).text;
  }

  /** A message carrying its optional, already-validated notification sound. */
  public Message message(String key, String fallback, String... placeholders) {
    // Lookup order is key.text, then key as a plain string, then key as a list of lines; the
    // fallback is used only when all three are absent.
    String template = lang.getString(key + ".text", null);
    String sound = null;
    float volume = -1.0f;
    float pitch = -1.0f;
    if (template == null) {
      template = lang.getString(key, null);
    }
    if (template == null) {
      List<String> lines = lang.getStringList(key);
      if (!lines.isEmpty()) {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
          String trimmed = line.trim();
          // Only the first [sound] line counts. A bare "[sound]" or "[sound] none" stores an empty
          // id, which blocks later sound lines and results in no sound.
          if (trimmed.startsWith("[sound]")) {
            if (sound != null) {
              continue;
            }
            // The fields after the id are read as pitch then volume, so "[sound] block.note 1.5
            // 0.4" sets pitch 1.5 and volume 0.4.
            String[] parts = trimmed.substring("[sound]".length()).trim().split("\\s+");
            if (parts.length == 0 || parts[0].isEmpty() || "none".equalsIgnoreCase(parts[0])) {
              sound = "";
              continue;
            }
            sound = parts[0];
            if (parts.length >= 2) {
              pitch = number(parts[1], -1.0f);
            }
            if (parts.length >= 3) {
              volume = number(parts[2], -1.0f);
            }
            continue;
          }
          // [actionbar] lines are dropped from the text; other lines are joined with newlines and
          // keep their original indentation.
          if (!trimmed.startsWith("[actionbar]")) {
            if (text.length() > 0) {
              text.append('\n');
            }
            text.append(line);
          }
        }
        template = text.toString();
      }
    }
    if (template == null) {
      template = fallback == null ? "" : fallback;
    }
    // The raw prefix is inserted before color translation, so its & codes are translated together
    // with the template.
    String prefixRaw = lang.getString("prefix", "&8[&dAllium&8]&r");
    String text = NativePlayerInfo.translateColorCodes(template.replace("{prefix}", prefixRaw));
    // Placeholders come as token/value pairs; a trailing unpaired token is ignored, a null value
    // becomes empty, and values are inserted after color translation, so & codes inside them stay
    // literal.
    for (int i = 0; i + 1 < placeholders.length; i += 2) {
      String token = placeholders[i];
      String val = placeholders[i + 1] == null ? "" : placeholders[i + 1];
      if (token != null) {
        text = text.replace(token, val);
      }
    }
    if (sound == null || sound.isEmpty() || !Message.SOUND_ID.matcher(sound).matches()) {
      return new Message(text, null, 0.0f, 0.0f);
    }
    // A negative volume or pitch means none was given on the sound line, so the config defaults
    // apply.
    if (volume < 0.0f) {
      volume = number(config.getString("sounds.defaults.volume", "1.0"), 1.0f);
    }
    if (pitch < 0.0f) {
      pitch = number(config.getString("sounds.defaults.pitch", "1.0"), 1.0f);
    }
    float scale = number(config.getString("sounds.messages.fallback-volume", "1.0"), 1.0f);
    // The scale is clamped to 0..1 before multiplying: volume 0.8 with scale 1.5 plays at 0.8,
    // while a scale of -1 gives 0 and the message carries no sound.
    float played = Math.max(0.0f, volume * Math.max(0.0f, Math.min(1.0f, scale)));
    if (played <= 0.0f) {
      return new Message(text, null, 0.0f, 0.0f);
    }
    // An id without a namespace gets "minecraft:", and pitch is clamped to 0.5..2.0, so a pitch of
    // 3 becomes 2.0.
    return new Message(text, sound.contains(":") ? sound : "minecraft:" + sound, played,
        Math.max(0.5f, Math.min(2.0f, pitch)));
  }

  /**
   * Null, unparsable, NaN or infinite input all yield the fallback, since a null raw throws a
   * RuntimeException in trim.
   */
  private static float number(String raw, float fallback) {
    try {
      float value = Float.parseFloat(raw.trim());
      return Float.isNaN(value) || Float.isInfinite(value) ? fallback : value;
    } catch (RuntimeException invalid) {
      return fallback;
    }
  }

  public static final class Message {
    /**
     * Ids must be lowercase, with an optional colon-separated path that may contain slashes.
     */
    static final java.util.regex.Pattern SOUND_ID = java.util.regex.Pattern
        .compile("[a-z0-9_.-]+(:[a-z0-9_./-]+)?");

    public final String text;
    public final String sound;
    public final float volume;
    public final float pitch;

    public Message(String text, String sound, float volume, float pitch) {
      this.text = text;
      this.sound = sound;
      this.volume = volume;
      this.pitch = pitch;
    }

    public static Message plain(String text) {
      return new Message(text, null, 0.0f, 0.0f);
    }
  }

  /** Reads a module toggle from {@code modules.*} (default enabled). */
  public boolean isModuleEnabled(String module) {
    // The module name is lowercased, so "Chat" reads modules.chat, and a missing key counts as
    // enabled.
    return config.getBoolean("modules." + module.toLowerCase(Locale.ROOT), true);
  }

  private void extractDefaults() {
    try {
      Files.createDirectories(dataDirectory);
    } catch (IOException ignored) {
      return;
    }
    ClassLoader cl = NativeConfig.class.getClassLoader();
    for (String rel : DEFAULT_FILES) {
      Path target = dataDirectory.resolve(rel);
      // An existing file is kept unless its content exactly equals a placeholder, which lets a
      // bundled resource replace a placeholder once it becomes available.
      if (Files.exists(target) && !isPlaceholder(target)) {
        continue;
      }
      // The prefixed resource path is tried first, then the same relative path at the resource
      // root.
      InputStream in = cl == null ? null : cl.getResourceAsStream(RESOURCE_PREFIX + rel);
      if (in == null && cl != null) {
        // Fall back to the resource root.
        in = cl.getResourceAsStream(rel);
      }
      if (in == null) {
        continue;
      }
      try (InputStream source = in) {
        Files.createDirectories(target.getParent());
        // Copy to a sibling temp file, then atomically move it into place so
        // an interrupted copy never leaves a truncated file behind.
        Path tmp = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".tmp");
        try {
          Files.copy(source, tmp, StandardCopyOption.REPLACE_EXISTING);
          Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
          Files.deleteIfExists(tmp);
        }
      } catch (IOException ignored) {
        // Best-effort: skip this file.
      }
    }
    // Placeholders are written only when no resource supplied these two files, so reload always
    // has a locale key and an en_US file to read when the write succeeds.
    Path cfgFile = dataDirectory.resolve("config.yml");
    if (!Files.exists(cfgFile)) {
      writeFallback(cfgFile, CONFIG_PLACEHOLDER);
    }
    Path enLang = dataDirectory.resolve("lang").resolve("en_US.yml");
    if (!Files.exists(enLang)) {
      writeFallback(enLang, LANG_PLACEHOLDER);
    }
  }

  private static final String CONFIG_PLACEHOLDER =
      "# Allium Configuration\n"
          + "settings:\n"
          + "  locale: en_US\n";

  private static final String LANG_PLACEHOLDER =
      "prefix: '&8[&dAllium&8]&r'\n"
          + "core:\n"
          + "  reload-success: '{prefix} &aConfiguration reloaded.'\n";

  /**
   * True when a file on disk is exactly one of the minimal fallback
   * placeholders above rather than real content. Files over 256 bytes are
   * never treated as placeholders.
   */
  private static boolean isPlaceholder(Path file) {
    try {
      // Checking the size first avoids reading large files just to compare them with the short
      // placeholder strings.
      if (Files.size(file) > 256) {
        return false;
      }
      String content = new String(Files.readAllBytes(file), java.nio.charset.StandardCharsets.UTF_8);
      return content.equals(CONFIG_PLACEHOLDER) || content.equals(LANG_PLACEHOLDER);
    } catch (IOException unreadable) {
      return false;
    }
  }

  private static void writeFallback(Path target, String content) {
    try {
      Files.createDirectories(target.getParent());
      Files.write(target, content.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    } catch (IOException ignored) {
    }
  }
}
