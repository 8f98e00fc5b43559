/*
 * The language files of the core pack that carry the unknown-command hint: each holds only the
 * command.unknown.command string, for the English client languages. CorePackBuilder writes them,
 * PackValidator checks them and CommandHintPack replaces their text with the configured hint.
 */
package codes.castled.allium.pack;

import java.util.List;

public final class CommandHintAssets {

    public static final List<String> PATHS = List.of(
            "assets/minecraft/lang/en_au.json",
            "assets/minecraft/lang/en_ca.json",
            "assets/minecraft/lang/en_gb.json",
            "assets/minecraft/lang/en_nz.json",
            "assets/minecraft/lang/en_us.json");

    private CommandHintAssets() {
    }
}
