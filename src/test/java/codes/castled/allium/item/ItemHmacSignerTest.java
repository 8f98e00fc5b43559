/*
 * Signs item data with HMAC keys from a keyring file and checks the status that verification
 * reports for each kind of signature. Signatures take the form "v2:<key id>:<mac>". A test reloads
 * the same file to show the key persists, and rewrites the file to rotate keys. It also checks
 * that signatures from retired keys still verify, and that a keyring with no active key fails to
 * load.
 */
package codes.castled.allium.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Item signatures over a keyring file: generation, verification and key rotation. */
class ItemHmacSignerTest {

    @TempDir
    Path folder;

    @Test
    void signsAndVerifiesWhateverTheStateOrder() throws IOException {
        Path file = folder.resolve(".item-hmac-secret");
        // The file does not exist yet, so this call generates a key and writes it.
        ItemHmacSigner signer = ItemHmacSigner.loadOrGenerate(file);
        assertTrue(Files.exists(file));
        String signature = signer.sign("allium", "wand", "allium:wand", "id-1", Map.of("a", "1", "b", "2"));
        assertTrue(signature.startsWith("v2:" + signer.activeKeyId() + ":"));

        // The same entries in the opposite insertion order show that the signature does not depend
        // on map order.
        Map<String, String> reordered = new LinkedHashMap<>();
        reordered.put("b", "2");
        reordered.put("a", "1");
        // A second signer loaded from the same file must hold the same key, or the first signature
        // would report an unknown key.
        ItemHmacSigner reloaded = ItemHmacSigner.loadOrGenerate(file);
        assertEquals(ItemHmacSigner.VerificationStatus.VALID,
                reloaded.verifyDetailed("allium", "wand", "allium:wand", "id-1", reordered, signature).status());
        // Changing only the instance id from id-1 to id-2 breaks the signature.
        assertEquals(ItemHmacSigner.VerificationStatus.INVALID,
                reloaded.verifyDetailed("allium", "wand", "allium:wand", "id-2", reordered, signature).status());
        assertEquals(ItemHmacSigner.VerificationStatus.MISSING,
                reloaded.verifyDetailed("allium", "wand", "allium:wand", "id-1", reordered, null).status());
        // A signature without the "v2:" prefix is reported as an unsupported version, not as
        // invalid.
        assertEquals(ItemHmacSigner.VerificationStatus.UNSUPPORTED_VERSION,
                reloaded.verifyDetailed("allium", "wand", "allium:wand", "id-1", reordered, "k1:abc").status());
        // A random ephemeral signer does not hold the file's key, so the key id is unknown to it.
        ItemHmacSigner.VerificationOutcome foreign = ItemHmacSigner.randomEphemeral()
                .verifyDetailed("allium", "wand", "allium:wand", "id-1", reordered, signature);
        assertEquals(ItemHmacSigner.VerificationStatus.UNKNOWN_KEY_ID, foreign.status());
        // The outcome still reports the key id read from the signature, even though no key with
        // that id is held.
        assertEquals(signer.activeKeyId(), foreign.keyId());
    }

    @Test
    void malformedOrIncompleteSignaturesNeverVerify() throws IOException {
        ItemHmacSigner signer = ItemHmacSigner.loadOrGenerate(folder.resolve(".item-hmac-secret"));
        String key = signer.activeKeyId();
        // Cases in order: no mac part, an empty key id, an empty mac and one part too many. All
        // are INVALID rather than UNSUPPORTED_VERSION.
        for (String malformed : new String[] {"v2:" + key, "v2::abc", "v2:" + key + ":", "v2:" + key + ":a:b"}) {
            assertEquals(ItemHmacSigner.VerificationStatus.INVALID,
                    signer.verifyDetailed("allium", "wand", "allium:wand", "id", Map.of(), malformed).status(), malformed);
        }
        String signature = signer.sign("allium", "wand", "allium:wand", "id", Map.of("ab", "c"));
        // Fields are length-prefixed: moving a character across a boundary breaks the signature.
        assertEquals(ItemHmacSigner.VerificationStatus.INVALID,
                signer.verifyDetailed("allium", "wand", "allium:wand", "id", Map.of("a", "bc"), signature).status());
        // "alliu" + "mwand" joins into the same text as "allium" + "wand", so this shows the first
        // two fields are also kept apart.
        assertEquals(ItemHmacSigner.VerificationStatus.INVALID,
                signer.verifyDetailed("alliu", "mwand", "allium:wand", "id", Map.of("ab", "c"), signature).status());
        // A signature with a known key but no instance id to check it against counts as missing.
        assertEquals(ItemHmacSigner.VerificationStatus.MISSING,
                signer.verifyDetailed("allium", "wand", "allium:wand", " ", Map.of("ab", "c"), signature).status());
    }

    @Test
    void retiredKeysStillVerify() throws IOException {
        Path file = folder.resolve(".item-hmac-secret");
        // The first load generates the key that becomes the retired one after rotation.
        ItemHmacSigner old = ItemHmacSigner.loadOrGenerate(file);
        String signature = old.sign("minecraft", "stick", "allium:tool", "id", Map.of());
        // The existing active line is relabelled as retired, and a new active entry with key id k2
        // is appended.
        Files.writeString(file, Files.readString(file).replace("active=", "retired=")
                + "active=k2:" + "ab".repeat(32) + "\n");
        ItemHmacSigner rotated = ItemHmacSigner.loadOrGenerate(file);
        assertEquals("k2", rotated.activeKeyId());
        // The rotated keyring holds exactly two ids: the new k2 and the original key.
        assertEquals(Set.of("k2", old.activeKeyId()), rotated.keyIds());
        assertTrue(rotated.verifyDetailed("minecraft", "stick", "allium:tool", "id", Map.of(), signature).isValid());
        // New signatures use only the active key.
        assertTrue(rotated.sign("minecraft", "stick", "allium:tool", "id", Map.of()).startsWith("v2:k2:"));
    }

    @Test
    void aKeyringWithoutAnActiveKeyIsRefused() throws IOException {
        Path file = folder.resolve(".item-hmac-secret");
        // The keyring holds only a retired entry.
        Files.writeString(file, "retired=k1:" + "00".repeat(32) + "\n");
        // Loading fails with an IOException rather than generating a new active key.
        assertThrows(IOException.class, () -> ItemHmacSigner.loadOrGenerate(file));
    }
}
