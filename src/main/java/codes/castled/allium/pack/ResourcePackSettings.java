/*
 * Reads the resource-pack configuration section into an immutable record, turning each invalid
 * value into its default plus a warning string, so parsing never fails. A null section yields the
 * defaults: owner none, self-hosting disabled, an empty URL and pack file, and the default prompt,
 * kick message and mixer settings. Settings for every owner are read whatever owner is chosen, and
 * sendsUrl combines the owner with the self-host flag and URL to decide whether a URL is pushed.
 */
package codes.castled.allium.pack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.Nullable;

/**
 * Parsed resource-pack settings. Invalid values fall back to their defaults and add a warning instead of failing.
 */
public record ResourcePackSettings(
        Owner owner,
        String url,
        boolean verifyHostedFile,
        SelfHost selfHost,
        boolean required,
        String prompt,
        String kickMessage,
        String mixerDirectory,
        String mixerFileName,
        boolean dryRun,
        String packFile,
        List<String> warnings) {

    public static final String DEFAULT_PROMPT = "&eThis pack shows Allium's tool models and inventory icons.";
    public static final String DEFAULT_KICK =
            "&cThis server requires its resource pack. Reconnect and accept it to play.";
    public static final String DEFAULT_MIXER = "ResourcePackManager/mixer";
    public static final String DEFAULT_MIXER_FILE = "Allium_core_resource_pack.zip";
    /**
     * The all-interfaces IPv4 address, so the server listens on every local interface.
     */
    public static final String DEFAULT_SELF_HOST_BIND = "0.0.0.0";
    public static final int DEFAULT_SELF_HOST_PORT = 8080;

    /**
     * Settings for serving the generated core pack over HTTP from Allium itself: whether it is enabled, the bind
     * host and port to listen on, and an optional public host or public URL for players.
     */
    public record SelfHost(boolean enabled, String bindHost, int port, String publicHost, String publicUrl) {
        /**
         * Used by the compact constructor when no SelfHost is given.
         */
        public static final SelfHost DISABLED = new SelfHost(false, DEFAULT_SELF_HOST_BIND, DEFAULT_SELF_HOST_PORT, "", "");
    }

    /**
     * Each constant's configName is the lowercase, hyphenated spelling that parse compares
     * against.
     */
    public enum Owner {
        NONE("none"),
        STANDALONE("standalone"),
        RPM_EXPORT("rpm-export");

        private final String configName;

        Owner(String configName) {
            this.configName = configName;
        }

        public String configName() {
            return configName;
        }
    }

    public ResourcePackSettings {
        selfHost = selfHost == null ? SelfHost.DISABLED : selfHost;
        // List.copyOf makes the warnings immutable, and later changes to the caller's list do not
        // show here.
        warnings = List.copyOf(warnings);
    }

    public static ResourcePackSettings parse(@Nullable ConfigurationSection section) {
        List<String> warnings = new ArrayList<>();

        String rawOwner = section == null ? "none" : section.getString("owner", "none");
        // Case, surrounding spaces and underscores are normalised. Example: " RPM_Export" becomes
        // "rpm-export" and matches RPM_EXPORT.
        String normalized = rawOwner == null ? "none" : rawOwner.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        Owner owner = null;
        for (Owner candidate : Owner.values()) {
            if (candidate.configName.equals(normalized)) owner = candidate;
        }
        // Any unknown spelling falls back to NONE with a warning.
        if (owner == null) {
            warnings.add("resource-pack.owner must be none, standalone or rpm-export; using none");
            owner = Owner.NONE;
        }

        // Self-hosting settings are parsed for every owner but only used by the standalone owner.
        boolean selfHostEnabled = section != null && section.getBoolean("standalone.self-host.enabled", false);
        String bindHost = section == null ? DEFAULT_SELF_HOST_BIND : section.getString("standalone.self-host.bind-host", DEFAULT_SELF_HOST_BIND).trim();
        // A blank bind host also falls back to the default.
        if (bindHost.isEmpty()) {
            bindHost = DEFAULT_SELF_HOST_BIND;
        }
        int selfHostPort = section == null ? DEFAULT_SELF_HOST_PORT : section.getInt("standalone.self-host.port", DEFAULT_SELF_HOST_PORT);
        // 0 passes the range check; only values outside 0..65535 fall back to 8080.
        if (selfHostPort < 0 || selfHostPort > 65_535) {
            warnings.add("resource-pack.standalone.self-host.port must be 0..65535; using " + DEFAULT_SELF_HOST_PORT);
            selfHostPort = DEFAULT_SELF_HOST_PORT;
        }
        String publicHost = section == null ? "" : section.getString("standalone.self-host.public-host", "").trim();
        String publicUrl = section == null ? "" : section.getString("standalone.self-host.public-url", "").trim();
        if (!publicUrl.isEmpty() && !validHttpUrl(publicUrl)) {
            warnings.add("resource-pack.standalone.self-host.public-url must be an http(s) URL; ignoring it");
            publicUrl = "";
        }
        SelfHost selfHost = new SelfHost(selfHostEnabled, bindHost, selfHostPort, publicHost, publicUrl);

        // The URL is kept even when invalid; sendsUrl checks it again before it is used.
        String url = section == null ? "" : section.getString("standalone.url", "").trim();
        // A standalone owner with neither a valid URL nor self-hosting is allowed, but sends nothing to players.
        if (owner == Owner.STANDALONE && !selfHost.enabled() && !validHttpUrl(url)) {
            warnings.add("resource-pack.owner is standalone but resource-pack.standalone.url is not an http(s) URL and "
                + "standalone.self-host.enabled is false; Allium exports the pack but sends nothing until one is configured");
        }
        String rawMixerFile = section == null ? DEFAULT_MIXER_FILE : section.getString("rpm-export.file-name", DEFAULT_MIXER_FILE).trim();
        String mixerFile = rawMixerFile;
        // Only letters, digits, '_', '.' and '-' before ".zip" pass, so "my pack.zip" and
        // "sub/x.zip" fall back to the default name.
        if (!mixerFile.matches("[A-Za-z0-9_.-]+\\.zip")) {
            warnings.add("resource-pack.rpm-export.file-name must be a plain .zip file name; using " + DEFAULT_MIXER_FILE);
            mixerFile = DEFAULT_MIXER_FILE;
        }
        return new ResourcePackSettings(
                owner,
                url,
                section == null || section.getBoolean("standalone.verify-hosted-file", true),
                selfHost,
                section != null && section.getBoolean("required", false),
                section == null ? DEFAULT_PROMPT : section.getString("prompt", DEFAULT_PROMPT),
                section == null ? DEFAULT_KICK : section.getString("kick-message", DEFAULT_KICK),
                section == null ? DEFAULT_MIXER : section.getString("rpm-export.mixer-directory", DEFAULT_MIXER).trim(),
                mixerFile,
                section != null && section.getBoolean("rpm-export.dry-run", false),
                section == null ? "" : section.getString("pack-file", "").trim(),
                warnings);
    }

    /** True when Allium must push a URL to each joining player. */
    public boolean sendsUrl() {
        // False for every owner other than STANDALONE, whatever the self-host and URL settings
        // are.
        return owner == Owner.STANDALONE && (selfHost.enabled() || validHttpUrl(url));
    }

    private static boolean validHttpUrl(String value) {
        return value != null && (value.startsWith("https://") || value.startsWith("http://"));
    }
}
