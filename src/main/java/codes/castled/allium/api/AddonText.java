/*
 * Sends Allium-formatted text (colour codes, hex colours, gradients, click and hover tags) to a
 * command sender on the thread that owns it, and converts such text to legacy section codes.
 */
package codes.castled.allium.api;

import java.util.Map;

import org.bukkit.command.CommandSender;

public interface AddonText {

    void send(CommandSender recipient, String body);

    /** Replaces each {key} in the body with its value before sending. */
    void send(CommandSender recipient, String body, Map<String, String> placeholders);

    /** The body in legacy section-code form; nothing is sent. */
    String legacy(String body);
}
