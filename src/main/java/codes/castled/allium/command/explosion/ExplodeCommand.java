/*
 * Handles the explode command, which drops a fireball straight onto a player and plays effects
 * that grow with the chosen power. execute uses parse to split the arguments into a target and a
 * raw power, checks the power against the range in the regeneration service's settings, then
 * resolves and permission-checks the target. It then hands the launch to UtilitySupport.onTarget,
 * so it runs in the target's scheduling context. launch spawns and tags the fireball and calls
 * effects, whose tiers are cumulative, so a higher power also plays every lower tier. complete
 * mirrors parse's rules, so its suggestions match what execute accepts.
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
import codes.castled.allium.message.MessageManager;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.tool.BukkitParticles;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.Nullable;

public final class ExplodeCommand implements SpecCommandHandler {

    /**
     * Needed only when the resolved target is a different player than the sender.
     */
    public static final String PERMISSION_OTHERS = "allium.explode.others";

    private final PluginStart plugin;
    private final RegenerationService regeneration;

    public ExplodeCommand(PluginStart plugin, RegenerationService regeneration) {
        this.plugin = plugin;
        this.regeneration = regeneration;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.EXPLODE;
    }

    /** A missing target means the sender itself; a lone numeric argument is a power. */
    record Request(@Nullable String target, @Nullable String power) {}

    /**
     * Returns null for any shape the sender may not use, and execute turns that into the usage
     * message. From a player, no arguments give (null, null) and ["20"] gives (null, "20"); from
     * the console, ["20"] gives null because the console has no self to hit. ["Steve"] gives
     * ("Steve", null). ["Steve", "x"] gives ("Steve", "x"), because power() checks the second
     * argument later. Three or more arguments give null.
     */
    static @Nullable Request parse(String[] args, boolean playerSender) {
        if (args.length > 2) return null;
        if (args.length == 0) return playerSender ? new Request(null, null) : null;
        if (args.length == 1) {
            // The regex admits a leading minus, so "-5" is taken as a power and later rejected by
            // the range check, while "2.5" does not match and is taken as a player name.
            return args[0].matches("-?[0-9]+") ? (playerSender ? new Request(null, args[0]) : null) : new Request(args[0], null);
        }
        return new Request(args[0], args[1]);
    }

    /**
     * Null means use the configured default, which is returned without a range check; any other
     * value must lie within min and max inclusive. With min 1 and max 100, "100" gives 100 and
     * "101" gives null. A digit string too long for an int throws inside parseInt and also gives
     * null.
     */
    static @Nullable Integer power(@Nullable String raw, ExplosionSettings settings) {
        if (raw == null) return settings.explodeDefaultPower();
        try {
            int parsed = Integer.parseInt(raw);
            return parsed >= settings.explodeMinPower() && parsed <= settings.explodeMaxPower() ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    @Override
    public void execute(BukkitCommandContext ctx) {
        CommandSender sender = ctx.sender();
        Request request = parse(ctx.args(), sender instanceof Player);
        if (request == null) {
            // Players and the console see different usage lines, matching the argument shapes
            // parse allows each of them.
            ctx.sendInvalidArgs(sender instanceof Player ? spec().selfUsage() : spec().consoleUsage());
            return;
        }
        var settings = regeneration.settings();
        @Nullable Integer parsedPower = power(request.power(), settings);
        if (parsedPower == null) {
            UtilitySupport.send(plugin, sender, Messages.EXPLODE_INVALID_POWER, "{min}",
                    Integer.toString(settings.explodeMinPower()), "{max}", Integer.toString(settings.explodeMaxPower()));
            return;
        }

        Player target;
        if (request.target() == null) {
            target = (Player) sender; // console without a target is rejected by parse()
        } else {
            target = UtilitySupport.resolveVisibleOnlinePlayer(plugin, sender, request.target());
            if (target == null) return;
            // This is an identity comparison: naming yourself resolves to your own Player, so no
            // extra permission is needed.
            if (target != sender && !sender.hasPermission(PERMISSION_OTHERS)) {
                UtilitySupport.send(plugin, sender, Messages.NO_PERMISSION);
                return;
            }
        }
        // Copied into final locals because the deferred lambdas below capture them; targetName is
        // read now so the not-found callback can still name the player.
        final int power = parsedPower;
        final boolean incendiary = settings.explodeIncendiary();
        final String targetName = target.getName();
        // The first callback launches, reports and audits; the second only reports the player as
        // not found.
        UtilitySupport.onTarget(plugin, sender, target, () -> {
            launch(target, power, incendiary);
            if (target == sender) {
                UtilitySupport.send(plugin, sender, Messages.EXPLODE_SELF, "{power}", Integer.toString(power));
            } else {
                UtilitySupport.send(plugin, sender, Messages.EXPLODE_OTHER, "{player}", target.getName(), "{power}",
                        Integer.toString(power));
            }
            UtilitySupport.audit(plugin, sender, "explode", "target=" + target.getName() + " power=" + power);
        }, () -> UtilitySupport.send(plugin, sender, Messages.PLAYER_NOT_FOUND, "{player}", targetName));
    }

    /** Spawns a fireball falling onto the target, then plays the visual cascade. */
    private void launch(Player target, int power, boolean incendiary) {
        var world = target.getWorld();
        // The start point is one block above the feet, with pitch 90 facing straight down; effects
        // reuses this point's x and z, and its height for the lightning.
        var start = target.getLocation().add(0, 1, 0);
        start.setPitch(90);
        var fireball = world.spawn(start, Fireball.class);
        // Tagged as the EXPLODE kind so the regeneration service can tell this fireball's
        // explosion apart.
        regeneration.tag(fireball, ExplosionSettings.Explosive.EXPLODE);
        fireball.setDirection(new Vector(0, -1, 0));
        fireball.setVelocity(new Vector(0, -3, 0));
        // The yield is the command power itself, so power 20 sets a yield of 20.
        fireball.setYield(power);
        fireball.setIsIncendiary(incendiary);
        effects(target, power, start);
    }

    /** Escalating visual cascade; each power threshold adds further effects. */
    private void effects(Player target, int power, Location start) {
        var world = target.getWorld();
        var location = target.getLocation();
        double x = start.getX();
        double z = start.getZ();

        // Always played; the flame count scales with power, e.g. power 10 gives 20 + 20 = 40
        // particles.
        particle(world, "flame", location, 20 + power * 2, 1, 0.5, 1, 0.05);
        world.playSound(location, "minecraft:entity.generic.explode", 0.7f, 1f);

        // The thresholds 16, 31, 51, 76 and 101 are checked independently, so power 60 plays the
        // base, 16, 31 and 51 tiers together.
        if (power >= 16) {
            world.playSound(location, "minecraft:entity.lightning_bolt.thunder", 0.8f, 0.9f);
            // At power 60 this is 10 + 45 × 2 = 100 lava particles.
            particle(world, "lava", location, 10 + (power - 15) * 2, 1.5, 0.5, 1.5, 0.1);
            // A visual-only strike 15 blocks below the fireball's start, which puts it 14 blocks
            // below the target's feet.
            world.strikeLightningEffect(new Location(world, x, start.getY() - 15, z));
        }
        if (power >= 31) {
            title(target, Messages.EXPLODE_TITLE_BOOM, target.getName());
            world.playSound(location, "minecraft:entity.wither.spawn", 0.6f, 0.7f);
            // Uses integer division: power 60 gives 5 + 30 / 4 = 12 explosion particles.
            particle(world, "explosion", location, 5 + (power - 30) / 4, 2, 1, 2, 0.1);
            particle(world, "large_smoke", location, 50 + (power - 30) * 2, 3, 1.5, 3, 0.1);
        }
        if (power >= 51) {
            // Five visual strikes 72 degrees apart on a circle of radius 3 around the target, at
            // foot height.
            for (int i = 0; i < 5; i++) {
                double angle = i * (Math.PI * 2 / 5);
                Location strike = new Location(world, x + Math.cos(angle) * 3, location.getY(),
                        z + Math.sin(angle) * 3);
                world.strikeLightningEffect(strike);
            }
            particle(world, "explosion", location, 8 + (power - 50) / 5, 2, 1, 2, 0.1);
            world.playSound(location, "minecraft:entity.ender_dragon.death", 0.4f, 0.6f);
            title(target, Messages.EXPLODE_TITLE_MEGA, target.getName());
        }
        if (power >= 76) {
            // The ring radius grows one block per 5 power above 75: power 100 gives 5 + 25 / 5 =
            // 10, drawn as 36 points 10 degrees apart.
            int radius = 5 + (power - 75) / 5;
            for (int angle = 0; angle < 360; angle += 10) {
                double rad = Math.toRadians(angle);
                Location ring = new Location(world, x + radius * Math.cos(rad), location.getY(),
                        z + radius * Math.sin(rad));
                particle(world, "flame", ring, 10, 0.2, 0.5, 0.2, 0.05);
            }
            particle(world, "end_rod", location.clone().add(0, 1, 0), 150 + (power - 75) * 3, 0, 10, 0, 0.5);
            world.playSound(location, "minecraft:entity.generic.explode", 1f, 0.5f);
            world.playSound(location, "minecraft:entity.wither.spawn", 0.5f, 0.8f);
            // Sent to everyone, not only the sender and the target.
            plugin.getMessageManager().broadcast(Messages.EXPLODE_BROADCAST, "{player}", target.getName());
        }
        if (power >= 101) {
            double y = location.getY();
            // Taking the floor and then an arithmetic shift gives the chunk containing the point,
            // negatives included: x = -0.5 floors to -1, which shifts to chunk -1 rather than 0.
            int chunkX = (int) Math.floor(x) >> 4;
            int chunkZ = (int) Math.floor(z) >> 4;
            // Draws fifteen rising rings, each one block higher and shown 100 ticks later than the
            // last. The radius falls by 0.4 per layer from 7, so the last ring has radius 1.4 and
            // the 0.5 floor is not reached.
            for (int layer = 0; layer < 15; layer++) {
                final int ringLayer = layer;
                scheduleRegionLater(world, chunkX, chunkZ, () -> {
                    double radius = Math.max(0.5, 7 - ringLayer * 0.4);
                    for (int angle = 0; angle < 360; angle += 15) {
                        double rad = Math.toRadians(angle);
                        Location point = new Location(world, x + radius * Math.cos(rad), y + ringLayer,
                                z + radius * Math.sin(rad));
                        // 24 points, 15 degrees apart; every second one, at multiples of 30, uses
                        // soul fire flame.
                        particle(world, angle % 30 == 0 ? "soul_fire_flame" : "flame", point, 5, 0.1, 0.1, 0.1, 0.01);
                    }
                }, layer * 100L);
            }
            // Expanding ground rings whose radius equals their index: power 130 gives 10 + 30 / 3
            // = 20 rings, and ring i has radius i and is shown after i × 100 ticks.
            int mushroomHeight = 10 + (power - 100) / 3;
            for (int i = 1; i <= mushroomHeight; i++) {
                final int height = i;
                scheduleRegionLater(world, chunkX, chunkZ, () -> {
                    for (int angle = 0; angle < 360; angle += 10) {
                        double rad = Math.toRadians(angle);
                        Location point = new Location(world, x + height * Math.cos(rad), y, z + height * Math.sin(rad));
                        particle(world, "cloud", point, 1, 0.1, 0.1, 0.1, 0.05);
                    }
                }, height * 100L);
            }
            world.playSound(location, "minecraft:entity.generic.explode", 2f, 0.3f);
            world.playSound(location, "minecraft:entity.wither.spawn", 1f, 0.4f);
            world.playSound(location, "minecraft:entity.ender_dragon.growl", 1f, 0.5f);
            // Each viewer's title and sound run on that viewer's own thread.
            for (Player viewer : plugin.getServer().getOnlinePlayers()) {
                // Read inside the loop so each deferred task carries the target's name.
                String blamed = target.getName();
                UtilitySupport.onOwner(plugin, viewer, () -> {
                    title(viewer, Messages.EXPLODE_TITLE_CATACLYSM, blamed);
                    viewer.playSound(viewer.getLocation(), "minecraft:ambient.cave", 1f, 0.5f);
                });
            }
        }
    }

    /** Defers an effect stage onto the region owning the chunk on Folia, otherwise onto the server thread. */
    private void scheduleRegionLater(World world, int chunkX, int chunkZ, Runnable stage, long delayTicks) {
        // On Folia the stage runs on the region that owns the chunk; elsewhere it runs on the main
        // server thread. The second callback passed to runOn does nothing.
        if (BukkitServerThread.isFolia()) {
            plugin.getScheduler().runOn(BukkitServerThread.region(plugin, world, chunkX, chunkZ), stage, () -> {
            }, delayTicks);
        } else {
            plugin.getScheduler().runOnServerLater(stage, delayTicks);
        }
    }

    /** Skips particles this version lacks or that need extra data. */
    private static void particle(World world, String baseKey, Location location, int count,
                                 double dx, double dy, double dz, double speed) {
        @Nullable Particle particle = BukkitParticles.resolve(baseKey).orElse(null);
        // Only particles whose data type is Void are spawned; count, offsets and speed pass
        // straight through.
        if (particle != null && particle.getDataType() == Void.class) {
            world.spawnParticle(particle, location, count, dx, dy, dz, speed);
        }
    }

    private void title(Player player, Messages key, String name) {
        String text = MessageManager.colorize(plugin.getMessageManager().resolve(key, "{player}", name));
        // The limit of 2 splits at the first newline only: the first line becomes the title, and
        // the rest, or an empty string, becomes the subtitle.
        String[] parts = text.split("\n", 2);
        // Fade-in, stay and fade-out in ticks.
        player.sendTitle(parts[0], parts.length > 1 ? parts[1] : "", 10, 30, 10);
    }

    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 0 || args.length > 2) return List.of();
        // The last argument is the one being typed, matched case-insensitively as a prefix.
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        var settings = regeneration.settings();
        List<String> out = new ArrayList<>();
        // powers are offered where a number may stand: the second argument,
        // or the first one from a player sender
        if (args.length == 2 || sender instanceof Player) {
            // Min, default and max may coincide, so duplicates are skipped; e.g. a default equal
            // to the min yields two suggestions.
            for (int p : new int[]{settings.explodeMinPower(), settings.explodeDefaultPower(), settings.explodeMaxPower()}) {
                String s = Integer.toString(p);
                if (!out.contains(s)) out.add(s);
            }
        }
        // Names are offered for the first argument only to senders who may target others or to the
        // console, and only names the sender can see.
        if (args.length == 1 && (sender.hasPermission(PERMISSION_OTHERS) || !(sender instanceof Player))) {
            for (Player online : plugin.getServer().getOnlinePlayers()) {
                if (PlayerNameVisibility.canSeeTarget(sender, online)) out.add(online.getName());
            }
        }
        out.removeIf(s -> !s.toLowerCase(Locale.ROOT).startsWith(prefix));
        return out;
    }
}
