/*
 * Turns power-tool clicks into ride, mount and release behaviour on top of a shared Rides model.
 * Each accessor hands out a handler that reads the clicking player and the target from the
 * PowerToolContext and its options from the action's params map. Ride and mount first pass the
 * target through eligible before changing any state. Outcomes reach players through Notifier and
 * Titles, with names from the supplied function. Each handler returns true only when something
 * actually changed.
 */
package codes.castled.allium.ride;

import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.protection.ProtectionService;
import codes.castled.allium.tool.powertool.PowerToolAction;
import codes.castled.allium.tool.powertool.PowerToolActionHandler;
import codes.castled.allium.tool.powertool.PowerToolContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.jetbrains.annotations.Nullable;

/**
 * The three ride actions as {@link PowerToolActionHandler}s:
 *
 * <ul>
 *   <li>{@link #ride()} ({@code ride}): carry the targeted entity, or restrain a targeted player
 *       (optionally checking claim access first).</li>
 *   <li>{@link #mount()} ({@code mount}): ride the clicked entity, provided neither side is
 *       restrained and the player is not already riding it.</li>
 *   <li>{@link #release()} ({@code release}): set riders free — all of them, or only the most recent
 *       one.</li>
 * </ul>
 *
 * <p>Display names are resolved through the supplied name function for messages.</p>
 */
public final class RideActions {

    /** Default cap on simultaneous riders a carrier will take on (overridable per action). */
    public static final int DEFAULT_MAX_RIDERS = 5;

    /** Sends a carrier-facing message, with optional {@code {token}} replacements. */
    @FunctionalInterface
    public interface Notifier {
        /**
         * Replacements come as token and value pairs, as every call here passes them, for example
         * "{target}" followed by the name.
         */
        void send(CommandSender recipient, Messages message, String... replacements);
    }

    /** Shows a title/subtitle pair to a player, with optional {@code {token}} replacements. */
    @FunctionalInterface
    public interface Titles {
        void show(Player player, Messages title, Messages subtitle, int fadeIn, int stay, int fadeOut,
                String... replacements);
    }

    /** Upper bound for the {@code max-riders} parameter. */
    public static final int MAX_RIDERS = 16;

    private final Rides rides;
    private final ProtectionService protection;
    private final Notifier notifier;
    private final Titles titles;
    private final Function<Entity, String> names;
    /**
     * Null when built with the five-argument constructor; ride then treats every claim check as
     * denied with the UNAVAILABLE refusal.
     */
    private final @Nullable ClaimAccess claims;

    /** Creates the handlers for the given ride model, protection, messaging and naming services. */
    public RideActions(Rides rides, ProtectionService protection, Notifier notifier, Titles titles, Function<Entity, String> names) {
        // Delegates with no claim access, so the claim parameter can never succeed for handlers
        // built this way.
        this(rides, protection, notifier, titles, names, null);
    }

    /** As above, with claim access used by the {@code claim} parameter. */
    public RideActions(Rides rides, ProtectionService protection, Notifier notifier, Titles titles,
            Function<Entity, String> names, @Nullable ClaimAccess claims) {
        this.rides = rides;
        this.protection = protection;
        this.notifier = notifier;
        this.titles = titles;
        this.names = names;
        this.claims = claims;
    }

    /** The {@code ride} action: take the targeted creature with you. */
    public PowerToolActionHandler ride() {
        // The handlers are bound to this instance, so all three share one Rides model and the same
        // services.
        return this::ride;
    }

    /** The {@code mount} action: ride the clicked entity. */
    public PowerToolActionHandler mount() {
        return this::mount;
    }

    /** The {@code release} action: set one or all riders free. */
    public PowerToolActionHandler release() {
        return this::release;
    }

    /**
     * Returns true only when carry reports RESTRAINED or CARRIED; every refusal sends at most one
     * message to the carrier and returns false.
     */
    boolean ride(PowerToolContext context, PowerToolAction action) {
        Player carrier = context.player();
        Entity target = context.targetEntity();
        if (!eligible(carrier, target, action, "ride")) {
            return false;
        }
        Map<String, Object> params = action.params();
        boolean restrain = bool(params.get("restrain"));
        String name = names.apply(target);
        // restrain and claim only apply to players
        if ((restrain || bool(params.get("claim"))) && !(target instanceof Player)) {
            notifier.send(carrier, Messages.RIDE_PLAYERS_ONLY, "{target}", name);
            return false;
        }
        // Clamps the requested cap to 1..MAX_RIDERS: 0 gives 1, 40 gives 16, and a missing or
        // unparseable value such as "abc" gives DEFAULT_MAX_RIDERS, 5.
        int max = Math.max(1, Math.min(MAX_RIDERS, integer(params.get("max-riders"), DEFAULT_MAX_RIDERS)));
        // Check claim access before carrying, so a refused pick carries nothing. Targets already
        // carried, or a full hand, skip the check.
        if (bool(params.get("claim")) && !rides.isCarried(target.getUniqueId())
                && rides.riders(carrier.getUniqueId()).size() < max) {
            ClaimAccess.Check permission = claims == null
                    ? ClaimAccess.Check.denied(ClaimAccess.Refusal.UNAVAILABLE)
                    : claims.check(carrier, (Player) target);
            if (!permission.allowed()) {
                // The refusal reason from the check selects which message the carrier sees.
                notifier.send(carrier, ClaimBans.refusal(permission.refusal()), "{target}", name);
                return false;
            }
        }
        // The tool id and the clamped cap go to the model with the restrain flag; outcomes not
        // listed below return false without a message.
        return switch (rides.carry(carrier, target, restrain, max, context.toolId())) {
            case RESTRAINED -> {
                Player targetPlayer = (Player) target;
                notifier.send(carrier, Messages.RIDE_RESTRAINED, "{target}", name);
                notifier.send(targetPlayer, Messages.RIDE_RESTRAINED_TARGET, "{player}", carrier.getName());
                // The fade-in, stay and fade-out arguments are 5, 45 and 10.
                titles.show(targetPlayer, Messages.RIDE_RESTRAINED_TITLE, Messages.RIDE_RESTRAINED_SUBTITLE,
                        5, 45, 10, "{player}", carrier.getName());
                yield true;
            }
            case CARRIED -> {
                notifier.send(carrier, Messages.RIDE_CARRYING, "{target}", name);
                if (target instanceof Player targetPlayer) {
                    notifier.send(targetPlayer, Messages.RIDE_CARRIED_TARGET, "{player}", carrier.getName());
                }
                yield true;
            }
            case FULL -> {
                notifier.send(carrier, Messages.RIDE_FULL, "{max}", Integer.toString(max));
                yield false;
            }
            case BUSY -> {
                notifier.send(carrier, Messages.RIDE_BUSY, "{target}", name);
                yield false;
            }
            default -> false;
        };
    }

    /**
     * Here the clicking player becomes the passenger and the clicked entity the vehicle; eligible
     * runs with the verb "mount" so protection is checked for that interaction.
     */
    boolean mount(PowerToolContext context, PowerToolAction action) {
        Player carrier = context.player();
        Entity host = context.targetEntity();
        if (!eligible(carrier, host, action, "mount")) {
            return false;
        }
        // Refused when either side is restrained or the carrier already rides the host.
        if (rides.isRestrained(carrier.getUniqueId()) || rides.isRestrained(host.getUniqueId())
                || host.getUniqueId().equals(carrier.getVehicle() == null ? null
                        : carrier.getVehicle().getUniqueId())) {
            // All three refusal cases share the busy message, named after the host.
            notifier.send(carrier, Messages.RIDE_BUSY, "{target}", names.apply(host));
            return false;
        }
        // A carried player is let go before mounting.
        if (rides.isCarried(carrier.getUniqueId())) {
            rides.let(carrier.getUniqueId());
        }
        // Leaving any current vehicle first lets a player switch straight from one mount to the
        // host; the result of addPassenger is the action's result.
        carrier.leaveVehicle();
        return host.addPassenger(carrier);
    }

    boolean release(PowerToolContext context, PowerToolAction action) {
        Player carrier = context.player();
        Object raw = action.params().get("which");
        // Only "last", in any case and ignoring surrounding spaces, frees just the most recent
        // rider; a missing value, "all" or anything else frees every rider.
        boolean all = raw == null || !"last".equalsIgnoreCase(String.valueOf(raw).trim());
        // An empty list means nothing was carried, so the method returns false and a drop that
        // triggered it goes ahead.
        List<Entity> freed = rides.release(carrier, all);
        if (freed.isEmpty()) {
            return false;
        }
        for (Entity rider : freed) {
            notifier.send(carrier, Messages.RIDE_RELEASED, "{target}", names.apply(rider));
            // Freed players who are offline get no message; the carrier is told about every freed
            // entity.
            if (rider instanceof Player player && player.isOnline()) {
                notifier.send(player, Messages.RIDE_RELEASED_TARGET, "{player}", carrier.getName());
            }
        }
        // When triggered by dropping the tool, cancel the drop so the carrier keeps it.
        if (context.causeEvent() instanceof PlayerDropItemEvent drop) {
            drop.setCancelled(true);
        }
        return true;
    }

    /**
     * Shared target gate: a live living entity that is not the carrier, of an allowed type, not a
     * hidden or exempt player, and, for non-players, not protected from this carrier. Exempt and
     * protected targets are reported to the carrier.
     */
    private boolean eligible(Player carrier, @Nullable Entity target, PowerToolAction action, String verb) {
        // These rejections are silent: no target, an invalid or non-living entity, or the carrier
        // itself.
        if (target == null || !target.isValid() || !(target instanceof LivingEntity)
                || target.getUniqueId().equals(carrier.getUniqueId())) {
            return false;
        }
        // An empty or missing list allows any type. Tokens are lowercased, so "ZOMBIE" in the list
        // matches either the lowercased enum name zombie or the namespaced key minecraft:zombie.
        List<String> types = strings(action.params().get("entity-types"));
        if (!types.isEmpty() && !types.contains(target.getType().name().toLowerCase(Locale.ROOT))
                && !types.contains(target.getType().getKey().toString())) {
            return false;
        }
        if (target instanceof Player targetPlayer) {
            if (!PlayerNameVisibility.canSeeTarget(carrier, targetPlayer)) {
                return false; // hidden players cannot be held
            }
            // Targets holding the configured exemption permission cannot be held; the attempt is
            // reported so the carrier knows why there is no effect.
            Object exempt = action.params().get("exempt-permission");
            // A missing or blank value turns the exemption off; otherwise the trimmed string is
            // checked as a permission.
            if (exempt != null && !String.valueOf(exempt).isBlank()
                    && targetPlayer.hasPermission(String.valueOf(exempt).trim())) {
                notifier.send(carrier, Messages.RIDE_EXEMPT, "{target}", targetPlayer.getName());
                return false;
            }
            return true;
        }
        // Only non-player targets reach the protection check, since players return from the branch
        // above.
        if (!protection.checkEntityInteraction(carrier, target, verb, null).allowed()) {
            notifier.send(carrier, Messages.RIDE_PROTECTED, "{target}", names.apply(target));
            return false;
        }
        return true;
    }

    /** Reads a parameter as a boolean, accepting native booleans or boolean-like strings. */
    private static boolean bool(@Nullable Object value) {
        // Strings parse with Boolean.parseBoolean, so only "true" in any case counts; "yes", "1"
        // and null all read as false.
        return value instanceof Boolean flag ? flag
                : value != null && Boolean.parseBoolean(String.valueOf(value).trim());
    }

    /** Reads a parameter as an int, accepting native numbers or parseable strings. */
    private static int integer(@Nullable Object value, int fallback) {
        // Numbers are truncated by intValue, so 2.9 gives 2, while the string "3.5" fails to parse
        // and falls back.
        if (value instanceof Number number) {
            return number.intValue();
        }
        try {
            return value == null ? fallback : Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Flattens a parameter that may be a list or a comma/whitespace-separated string into lowercase tokens. */
    static List<String> strings(@Nullable Object value) {
        // A null value yields an empty list, which eligible treats as allowing every type.
        List<String> tokens = new ArrayList<>();
        if (value instanceof Collection<?> collection) {
            // Collection elements are kept whole rather than split, so an element "pig cow" stays
            // one token.
            for (Object element : collection) {
                if (element != null && !String.valueOf(element).isBlank()) {
                    tokens.add(String.valueOf(element).trim().toLowerCase(Locale.ROOT));
                }
            }
        } else if (value != null) {
            // Splitting on runs of commas and whitespace turns "Zombie, skeleton  pig" into
            // zombie, skeleton and pig; a leading separator yields an empty first part, which the
            // blank check drops.
            for (String part : String.valueOf(value).split("[,\\s]+")) {
                if (!part.isBlank()) {
                    tokens.add(part.trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        return tokens;
    }
}
