/*
 * Lets a player launch a projectile of a chosen type from their eyes, optionally riding it. parse
 * turns the command label and arguments into a Request or throws Refused. execute then checks the
 * per-type and ride permissions, spawns the projectile, tags it for the regeneration service, sets
 * its shooter and velocity, and audits the launch. The type table is built once when the class
 * loads, so typeNames, parse and complete all see the same fixed set in insertion order.
 */
package codes.castled.allium.command.explosion;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.explosion.ExplosionSettings;
import codes.castled.allium.explosion.RegenerationService;
import codes.castled.allium.message.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.Nullable;

public final class FireballCommand implements SpecCommandHandler {

    /**
     * A prefix to which the type name is appended, e.g. "allium.fireball.skull".
     */
    public static final String PERMISSION_TYPE = "allium.fireball.";
    public static final String PERMISSION_RIDE = "allium.fireball.ride";
    /**
     * Used when no speed is given, clamped to the configured maximum speed.
     */
    static final double DEFAULT_SPEED = 2.0;

    private static final Map<String, Class<? extends Projectile>> TYPES = types();

    private final PluginStart plugin;
    private final RegenerationService regeneration;

    public FireballCommand(PluginStart plugin, RegenerationService regeneration) {
        this.plugin = plugin;
        this.regeneration = regeneration;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.FIREBALL;
    }

    public static List<String> typeNames() {
        return List.copyOf(TYPES.keySet());
    }

    record Request(String type, double speed, boolean ride) {}

    /** A refused parse; a null message means the command usage is shown instead. */
    static final class Refused extends Exception {
        final @Nullable Messages message;
        final String[] replacements;

        Refused(@Nullable Messages message, String... replacements) {
            // The arguments are message, cause, no suppression and no stack trace; the exception
            // only carries a refusal back to execute.
            super(null, null, false, false);
            this.message = message;
            this.replacements = replacements;
        }
    }

    /**
     * The argument order is [type] [speed] [ride], each optional. With a max of 5: ["large", "3",
     * "ride"] gives (large, 3, true), and ["3"] gives the label's default type at speed 3.
     * ["banana"] is refused as an unknown type, listing the allowed types; ["large", "fast"] is
     * refused as an invalid speed. ["large", "9"] is clamped to 5 and ["large", "-1"] to 0.
     */
    static Request parse(String label, String[] args, Set<String> allowedTypes, double maxSpeed) throws Refused {
        // The fireskull alias defaults to a wither skull; any other label defaults to a plain
        // fireball.
        String type = label.equals("fireskull") ? "skull" : "fireball";
        int i = 0;
        if (args.length > 0 && allowedTypes.contains(args[0].toLowerCase(Locale.ROOT))) {
            type = args[0].toLowerCase(Locale.ROOT);
            i = 1;
        } else if (args.length > 0 && number(args[0]) == null) {
            throw new Refused(Messages.FIREBALL_UNKNOWN_TYPE, "{type}", args[0], "{types}", String.join(", ", allowedTypes));
        }
        double speed = Math.min(DEFAULT_SPEED, maxSpeed);
        // When the word here is "ride", the speed step is skipped and the default speed stays.
        if (args.length > i && !args[i].equalsIgnoreCase("ride")) {
            Double parsed = number(args[i]);
            if (parsed == null) throw new Refused(Messages.FIREBALL_INVALID_SPEED, "{max}", format(maxSpeed));
            speed = Math.max(0.0, Math.min(parsed, maxSpeed));
            i++;
        }
        boolean ride = false;
        if (args.length > i) {
            if (!args[i].equalsIgnoreCase("ride")) throw new Refused(null);
            ride = true;
            i++;
        }
        if (args.length > i) throw new Refused(null); // trailing arguments show the usage
        return new Request(type, speed, ride);
    }

    @Override
    public void execute(BukkitCommandContext ctx) {
        if (!(ctx.sender() instanceof Player player)) {
            UtilitySupport.send(plugin, ctx.sender(), Messages.PLAYER_ONLY);
            return;
        }
        Request request;
        try {
            // The label is normalised first so a namespaced alias still picks its default type.
            request = parse(label(ctx.label()), ctx.args(), TYPES.keySet(), regeneration.settings().fireballMaxSpeed());
        } catch (Refused refused) {
            if (refused.message == null) ctx.sendInvalidArgs(spec().selfUsage());
            else UtilitySupport.send(plugin, player, refused.message, refused.replacements);
            return;
        }
        // Checked after parsing, so an unknown type is reported before any permission message.
        if (!player.hasPermission(PERMISSION_TYPE + request.type())) {
            UtilitySupport.send(plugin, player, Messages.FIREBALL_NO_PERMISSION, "{type}", request.type());
            return;
        }
        if (request.ride() && !player.hasPermission(PERMISSION_RIDE)) {
            UtilitySupport.send(plugin, player, Messages.NO_PERMISSION);
            return;
        }
        // The eye direction is a unit vector, so scaling it by speed gives both the launch
        // velocity and a spawn offset of that many blocks. Speed 2 spawns the projectile 2 blocks
        // ahead; speed 0 spawns it at the eyes with no velocity.
        Vector direction = player.getEyeLocation().getDirection().multiply(request.speed());
        var start = player.getEyeLocation().add(direction);
        Projectile projectile = player.getWorld().spawn(start, TYPES.get(request.type()));
        regeneration.tag(projectile, ExplosionSettings.Explosive.FIREBALL);
        projectile.setShooter(player);
        projectile.setVelocity(direction);
        if (projectile instanceof AbstractArrow arrow) {
            // Launched arrows cannot be picked up.
            arrow.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
        }
        if (request.ride()) projectile.addPassenger(player);
        UtilitySupport.audit(plugin, player, "fireball", "type=" + request.type() + " speed=" + format(request.speed()));
    }

    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 0 || args.length > 3) return List.of();
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        if (args.length == 1) {
            for (String type : TYPES.keySet()) {
                if (sender.hasPermission(PERMISSION_TYPE + type)) out.add(type);
            }
        } else if (args.length == 2) out.addAll(List.of("1", "2", "3", "4", "5"));
        // "ride" is offered in the second and third positions, where parse accepts it.
        if (args.length >= 2 && sender.hasPermission(PERMISSION_RIDE)) out.add("ride");
        out.removeIf(value -> !value.startsWith(prefix));
        return out;
    }

    /** The command label in lower case, without a plugin namespace prefix. */
    private static String label(@Nullable String raw) {
        if (raw == null) return "fireball";
        String lower = raw.toLowerCase(Locale.ROOT);
        int namespace = lower.indexOf(':');
        // e.g. "Allium:FireSkull" becomes "fireskull".
        return namespace < 0 ? lower : lower.substring(namespace + 1);
    }

    private static @Nullable Double number(String raw) {
        try {
            double parsed = Double.parseDouble(raw);
            // NaN and infinities parse as doubles but are rejected here, so "Infinity" counts as
            // no number.
            return Double.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static String format(double value) {
        // Whole values print without a decimal part: 2.0 gives "2" and 2.5 gives "2.5".
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    /** Fixed list resolved reflectively, so a class missing on this server only drops its entry. */
    @SuppressWarnings("unchecked")
    private static Map<String, Class<? extends Projectile>> types() {
        // Insertion order is kept, which fixes the order of typeNames, the suggestions and the
        // list in the unknown-type message.
        Map<String, String> named = new LinkedHashMap<>();
        named.put("fireball", "org.bukkit.entity.Fireball");
        named.put("small", "org.bukkit.entity.SmallFireball");
        named.put("large", "org.bukkit.entity.LargeFireball");
        named.put("arrow", "org.bukkit.entity.Arrow");
        named.put("skull", "org.bukkit.entity.WitherSkull");
        named.put("egg", "org.bukkit.entity.Egg");
        named.put("snowball", "org.bukkit.entity.Snowball");
        named.put("expbottle", "org.bukkit.entity.ThrownExpBottle");
        named.put("dragon", "org.bukkit.entity.DragonFireball");
        named.put("splashpotion", "org.bukkit.entity.SplashPotion");
        named.put("lingeringpotion", "org.bukkit.entity.LingeringPotion");
        named.put("trident", "org.bukkit.entity.Trident");
        named.put("windcharge", "org.bukkit.entity.WindCharge");
        Map<String, Class<? extends Projectile>> out = new LinkedHashMap<>();
        named.forEach((type, className) -> {
            try {
                out.put(type, Class.forName(className).asSubclass(Projectile.class));
            } catch (ClassNotFoundException | ClassCastException | LinkageError ignored) {
                // absent on this runtime — this projectile simply is not offered
            }
        });
        // Wrapped as unmodifiable because it is shared statically.
        return Collections.unmodifiableMap(out);
    }
}
