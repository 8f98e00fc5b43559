/*
 * Signs and verifies Allium item identities with HMAC-SHA256 over a keyring. The keyring file
 * (.item-hmac-secret) holds one active key, which signs, and any number of retired keys, which
 * only verify, one per line as active=<keyId>:<hexSecret> or retired=<keyId>:<hexSecret>; blank
 * lines and lines starting with # are skipped. A missing file is created with a fresh active key.
 * Signatures read v2:<keyId>:<mac>, the mac being unpadded URL-safe Base64 of the HMAC of the
 * appearance provider and id, the behavior, the instance UUID and the state sorted by key, each
 * field length-prefixed so no two inputs share an encoding.
 */
package codes.castled.allium.item;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.Nullable;

public final class ItemHmacSigner {

    /** The only signature format this signer writes and accepts. */
    public static final String VERSION = "v2";
    private static final String ALGORITHM = "HmacSHA256";
    private static final Pattern KEY_ID = Pattern.compile("[A-Za-z0-9_.-]{1,64}");
    /** Secrets shorter than this many bytes are refused. */
    private static final int MIN_SECRET_BYTES = 16;
    private static final int NEW_SECRET_BYTES = 32;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Why a signature was accepted or refused. */
    public enum VerificationStatus {
        VALID,
        /** No signature, or nothing it could be checked against. */
        MISSING,
        /** A v2 signature whose mac does not match, or that is malformed. */
        INVALID,
        /** A v2 signature made with a key this keyring does not hold. */
        UNKNOWN_KEY_ID,
        /** Any signature that is not in the v2 format. */
        UNSUPPORTED_VERSION
    }

    /** The status of one verification and the key id the signature named, when it named one. */
    public record VerificationOutcome(VerificationStatus status, @Nullable String keyId) {
        public VerificationOutcome {
            Objects.requireNonNull(status, "status");
        }

        public boolean isValid() {
            return status == VerificationStatus.VALID;
        }
    }

    private final String activeKeyId;
    /** Every key by id, the active one first, then the retired ones in file order. */
    private final Map<String, byte[]> keys;

    private ItemHmacSigner(String activeKeyId, Map<String, byte[]> keys) {
        this.activeKeyId = activeKeyId;
        this.keys = Collections.unmodifiableMap(keys);
    }

    /**
     * Reads the keyring at {@code file}, or creates it with a new random active key when it does
     * not exist. A keyring without exactly one active key, or with a malformed line, throws.
     */
    public static ItemHmacSigner loadOrGenerate(Path file) throws IOException {
        if (!Files.exists(file)) {
            String keyId = newKeyId();
            byte[] secret = newSecret();
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) Files.createDirectories(parent);
            String text = "# Allium item signing keyring. Keep it secret and back it up: items signed with a\n"
                    + "# key that is lost no longer verify. To rotate, turn the active line into a retired\n"
                    + "# line and add a new active line.\n"
                    + "active=" + keyId + ":" + HexFormat.of().formatHex(secret) + "\n";
            Files.writeString(file, text, StandardCharsets.UTF_8);
            try {
                Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException ignored) {
                // Not a POSIX file system; the file keeps its default permissions.
            }
            Map<String, byte[]> keys = new LinkedHashMap<>();
            keys.put(keyId, secret);
            return new ItemHmacSigner(keyId, keys);
        }
        return parse(Files.readAllLines(file, StandardCharsets.UTF_8));
    }

    private static ItemHmacSigner parse(List<String> lines) throws IOException {
        String active = null;
        byte[] activeSecret = null;
        Map<String, byte[]> retired = new LinkedHashMap<>();
        int number = 0;
        for (String raw : lines) {
            number++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int equals = line.indexOf('=');
            int colon = line.indexOf(':', equals + 1);
            if (equals < 0 || colon < 0) {
                throw new IOException("malformed keyring line " + number + " (expected active= or retired=<keyId>:<hexSecret>)");
            }
            String role = line.substring(0, equals).trim();
            String keyId = line.substring(equals + 1, colon).trim();
            String hex = line.substring(colon + 1).trim();
            if (!KEY_ID.matcher(keyId).matches()) {
                throw new IOException("invalid key id on keyring line " + number);
            }
            byte[] secret;
            try {
                secret = HexFormat.of().parseHex(hex);
            } catch (IllegalArgumentException exception) {
                throw new IOException("invalid hex secret on keyring line " + number);
            }
            if (secret.length < MIN_SECRET_BYTES) {
                throw new IOException("secret on keyring line " + number + " is shorter than " + MIN_SECRET_BYTES + " bytes");
            }
            if (keyId.equals(active) || retired.containsKey(keyId)) {
                throw new IOException("duplicate key id '" + keyId + "' on keyring line " + number);
            }
            switch (role) {
                case "active" -> {
                    if (active != null) throw new IOException("more than one active key in the keyring");
                    active = keyId;
                    activeSecret = secret;
                }
                case "retired" -> retired.put(keyId, secret);
                default -> throw new IOException("unknown keyring entry '" + role + "' on line " + number);
            }
        }
        if (active == null) throw new IOException("the keyring has no active key");
        Map<String, byte[]> keys = new LinkedHashMap<>();
        keys.put(active, activeSecret);
        keys.putAll(retired);
        return new ItemHmacSigner(active, keys);
    }

    /** A signer with a random key that lives only as long as this object, for tests and tools. */
    public static ItemHmacSigner randomEphemeral() {
        String keyId = "ephemeral-" + newKeyId();
        Map<String, byte[]> keys = new LinkedHashMap<>();
        keys.put(keyId, newSecret());
        return new ItemHmacSigner(keyId, keys);
    }

    private static String newKeyId() {
        byte[] id = new byte[4];
        RANDOM.nextBytes(id);
        return "k" + HexFormat.of().formatHex(id);
    }

    private static byte[] newSecret() {
        byte[] secret = new byte[NEW_SECRET_BYTES];
        RANDOM.nextBytes(secret);
        return secret;
    }

    public String activeKeyId() {
        return activeKeyId;
    }

    /** The active key id and every retired one. */
    public Set<String> keyIds() {
        return Collections.unmodifiableSet(keys.keySet());
    }

    /** Signs the identity with the active key. */
    public String sign(String provider, String itemId, String behaviorId, String instanceUuid,
            Map<String, String> state) {
        return VERSION + ":" + activeKeyId + ":"
                + mac(keys.get(activeKeyId), provider, itemId, behaviorId, instanceUuid, state);
    }

    /** Checks a stored signature against the identity it claims to cover. */
    public VerificationOutcome verifyDetailed(String provider, String itemId, String behaviorId,
            @Nullable String instanceUuid, Map<String, String> state, @Nullable String signature) {
        if (signature == null || signature.isBlank()) {
            return new VerificationOutcome(VerificationStatus.MISSING, null);
        }
        String[] parts = signature.split(":", -1);
        if (!parts[0].equals(VERSION)) {
            return new VerificationOutcome(VerificationStatus.UNSUPPORTED_VERSION, null);
        }
        if (parts.length != 3 || parts[1].isEmpty() || parts[2].isEmpty()) {
            return new VerificationOutcome(VerificationStatus.INVALID, parts.length > 1 ? parts[1] : null);
        }
        String keyId = parts[1];
        byte[] secret = keys.get(keyId);
        if (secret == null) {
            return new VerificationOutcome(VerificationStatus.UNKNOWN_KEY_ID, keyId);
        }
        if (instanceUuid == null || instanceUuid.isBlank() || provider == null || itemId == null
                || behaviorId == null || state == null) {
            return new VerificationOutcome(VerificationStatus.MISSING, keyId);
        }
        String expected = mac(secret, provider, itemId, behaviorId, instanceUuid, state);
        boolean same = MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                parts[2].getBytes(StandardCharsets.US_ASCII));
        return new VerificationOutcome(same ? VerificationStatus.VALID : VerificationStatus.INVALID, keyId);
    }

    private static String mac(byte[] secret, String provider, String itemId, String behaviorId,
            String instanceUuid, Map<String, String> state) {
        StringBuilder payload = new StringBuilder("allium-item:" + VERSION);
        field(payload, provider);
        field(payload, itemId);
        field(payload, behaviorId);
        field(payload, instanceUuid);
        Map<String, String> sorted = new TreeMap<>(state);
        payload.append('|').append(sorted.size());
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            field(payload, entry.getKey());
            field(payload, entry.getValue());
        }
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(secret, ALGORITHM));
            byte[] digest = mac.doFinal(payload.toString().getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("HmacSHA256 is unavailable", exception);
        }
    }

    private static void field(StringBuilder payload, String value) {
        String text = value == null ? "" : value;
        payload.append('|').append(text.length()).append(':').append(text);
    }
}
