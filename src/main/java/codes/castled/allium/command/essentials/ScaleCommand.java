/*
 * Sets the base scale attribute of a player or, when only a scale is given and the teleport module
 * is enabled, of that player's selected companion mobs. execute checks and normalises the number,
 * resolves the target and looks the attribute up under one of two registry keys. scale then moves
 * onto the target's owning thread before touching any entity. Companion results arrive through a
 * future and are reported on the target's thread under Folia, while player results are reported on
 * the sender's thread.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.TeleportModule;
import codes.castled.allium.scheduler.BukkitServerThread;

import java.math.BigDecimal;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * Implements the {@code /scale} command.
 */
public final class ScaleCommand implements SpecCommandHandler {
    private final PluginStart plugin;

    public ScaleCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.SCALE;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        String[] args = context.args();
        // A missing argument maps to NaN, so the single finiteness check below rejects a missing
        // scale as well as an unparseable or out-of-range one.
        double requestedScale = args.length == 0 ? Double.NaN : parseScale(args[0]);
        if (args.length > 2 || !Double.isFinite(requestedScale)) {
            context.sendInvalidArgs(context.sender() instanceof Player ? spec().selfUsage() : spec().consoleUsage());
            return;
        }
        // Argument index 1 is the optional target name; a null result ends the command here
        // without any further message.
        Player target = context.resolveSelfOrTarget(1);
        if (target == null) return;
        // Tries the key "scale" first and falls back to "generic.scale", so either attribute
        // naming in the registry works; if neither key resolves, the sender is told scaling is
        // unavailable.
        Attribute attribute = Registry.ATTRIBUTE.get(NamespacedKey.minecraft("scale"));
        if (attribute == null) {
            attribute = Registry.ATTRIBUTE.get(NamespacedKey.minecraft("generic.scale"));
        }
        if (attribute == null) {
            UtilitySupport.send(plugin, context.sender(), Messages.SCALE_UNAVAILABLE);
            return;
        }
        // Formats the value without trailing zeros or exponent notation, so 2.50 becomes "2.5" and
        // 0.1 stays "0.1".
        String display = BigDecimal.valueOf(requestedScale).stripTrailingZeros().toPlainString();
        // Companions are considered only when exactly one argument is given; naming a target
        // always scales that player.
        scale(context.sender(), target, attribute, requestedScale, display, args.length == 1);
    }

    private void scale(CommandSender sender, Player target, Attribute attribute,
                       double requestedScale, String display, boolean companions) {
        BukkitServerThread.onOwner(plugin, plugin.getScheduler(), target, () -> {
            // Under Folia the player may have left before this task ran, in which case nothing is
            // changed or reported.
            if (BukkitServerThread.isFolia() && !target.isOnline()) return;
            if (companions && plugin.getModuleManager().getModule("teleport") instanceof TeleportModule module
                    && module.isEnabled()) {
                module.companions().applySelectedMobs(target,
                        entity -> setScale(entity, attribute, requestedScale))
                        .thenAccept(summary -> {
                            Runnable complete = () -> {
                                if (BukkitServerThread.isFolia() && !target.isOnline()) return;
                                // With no eligible companions the player is scaled instead; if
                                // there were eligible mobs but none changed, the unavailable
                                // message is sent.
                                if (summary.eligible() == 0) {
                                    scalePlayer(target, attribute, requestedScale, display, sender);
                                } else if (summary.changed() == 0) {
                                    UtilitySupport.send(plugin, sender, Messages.SCALE_UNAVAILABLE);
                                } else {
                                    UtilitySupport.send(plugin, sender, Messages.SCALE_MOBS,
                                            "{count}", Integer.toString(summary.changed()),
                                            "{scale}", display);
                                }
                            };
                            // The future may complete on another thread, so under Folia the
                            // outcome is handed back to the target's scheduler; otherwise it runs
                            // in whichever thread completed the future.
                            if (BukkitServerThread.isFolia()) {
                                BukkitServerThread.runFor(plugin, plugin.getScheduler(), target,
                                        complete, () -> {}, 0L);
                            } else {
                                complete.run();
                            }
                        });
                // Stops the player from also being scaled once companions have been handled.
                return;
            }
            scalePlayer(target, attribute, requestedScale, display, sender);
        });
    }

    private void scalePlayer(Player target, Attribute attribute, double requestedScale,
                             String display, CommandSender sender) {
        // The attribute is set on the target's thread, but the reply goes through the sender's
        // owning thread because sender and target may belong to different regions.
        boolean changed = setScale(target, attribute, requestedScale);
        BukkitServerThread.onOwner(plugin, plugin.getScheduler(), sender, () -> {
            if (changed) {
                UtilitySupport.send(plugin, sender, Messages.SCALE_SET,
                        "{target}", target.getName(), "{scale}", display);
            } else {
                UtilitySupport.send(plugin, sender, Messages.SCALE_UNAVAILABLE);
            }
        });
    }

    /**
     * Accepts only finite values from 0 to 16 inclusive and turns anything else, including
     * non-numeric text, into NaN. Zero is replaced by 0.1, so "0" gives 0.1, "16" passes unchanged
     * and "16.5" is rejected.
     */
    private static double parseScale(String value) {
        try {
            double scale = Double.parseDouble(value);
            if (!Double.isFinite(scale) || scale < 0.0 || scale > 16.0) return Double.NaN;
            return scale == 0.0 ? 0.1 : scale;
        } catch (NumberFormatException ignored) {
            return Double.NaN;
        }
    }

    /**
     * Returns false when the entity has no instance of the attribute; a player then gets the
     * unavailable message, and a mob counts as unchanged.
     */
    private static boolean setScale(LivingEntity entity, Attribute attribute, double scale) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) return false;
        instance.setBaseValue(scale);
        return true;
    }
}
