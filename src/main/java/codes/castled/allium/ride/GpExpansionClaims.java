/*
 * The ClaimAccess of the claim handcuffs, on GriefPrevention and its GPExpansion add-on. check and
 * isInside read GriefPrevention's claim data: the rider must stand in a claim with an id, the
 * dismounter must hold manage trust there and the rider must hold no trust at all. ban is the one
 * call into the expansion: its claim-ban command, run as the dismounter while both stand in the
 * claim. When either plug-in is missing or disabled every check is refused as UNAVAILABLE.
 */
package codes.castled.allium.ride;

import java.util.Objects;
import java.util.function.Supplier;

import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.ClaimPermission;
import me.ryanhamshire.GriefPrevention.GriefPrevention;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.jetbrains.annotations.Nullable;

/** Claim access through GriefPrevention and GPExpansion. */
public final class GpExpansionClaims implements ClaimAccess {

    /** GriefPrevention's plug-in name. */
    static final String GRIEF_PREVENTION = "GriefPrevention";
    /** The expansion's plug-in name. */
    static final String EXPANSION = "GPExpansion";
    /** The expansion's claim-ban command, run as the ban author inside the claim. */
    static final String BAN_COMMAND = "claimban";

    private final Supplier<PluginManager> plugins;

    public GpExpansionClaims(Supplier<PluginManager> plugins) {
        this.plugins = Objects.requireNonNull(plugins, "plugins");
    }

    @Override
    public Check check(Player dismounter, Player rider) {
        String missing = missingPlugin();
        if (missing != null) {
            return Check.denied(Refusal.UNAVAILABLE, missing + " is not enabled");
        }
        Claim claim;
        try {
            claim = claimAt(rider);
        } catch (RuntimeException failure) {
            return Check.denied(Refusal.UNAVAILABLE, String.valueOf(failure.getMessage()));
        }
        if (claim == null) {
            return Check.denied(Refusal.NOT_IN_CLAIM);
        }
        Long id = claim.getID();
        if (id == null) {
            return Check.denied(Refusal.NO_CLAIM_ID);
        }
        // The dismounter must be able to manage the claim the rider stands in.
        if (claim.checkPermission(dismounter, ClaimPermission.Manage, null) != null) {
            return Check.denied(Refusal.NOT_MANAGER);
        }
        // Anyone trusted in the claim cannot be banned from it.
        if (claim.checkPermission(rider, ClaimPermission.Access, null) == null) {
            return Check.denied(Refusal.TRUSTED);
        }
        return Check.allowed(Long.toString(id));
    }

    @Override
    public boolean isInside(Player player, String claimId) {
        if (missingPlugin() != null) {
            return false;
        }
        Claim claim = claimAt(player);
        return claim != null && claim.getID() != null && claimId.equals(Long.toString(claim.getID()));
    }

    @Override
    public boolean ban(String claimId, Player target, CommandSender sender) {
        if (missingPlugin() != null) {
            return false;
        }
        // The expansion bans from the claim its command sender stands in, so the author must be
        // inside the claim that was checked.
        if (sender instanceof Player author && !isInside(author, claimId)) {
            return false;
        }
        try {
            return Bukkit.dispatchCommand(sender, BAN_COMMAND + " " + target.getName());
        } catch (RuntimeException failure) {
            return false;
        }
    }

    /** The name of a required plug-in that is not enabled, or {@code null} when both are. */
    private @Nullable String missingPlugin() {
        PluginManager manager = plugins.get();
        if (manager == null) {
            return GRIEF_PREVENTION;
        }
        for (String name : new String[] {GRIEF_PREVENTION, EXPANSION}) {
            Plugin plugin = manager.getPlugin(name);
            if (plugin == null || !plugin.isEnabled()) {
                return name;
            }
        }
        return GriefPrevention.instance == null || GriefPrevention.instance.dataStore == null
                ? GRIEF_PREVENTION : null;
    }

    private static @Nullable Claim claimAt(Player player) {
        return GriefPrevention.instance.dataStore.getClaimAt(player.getLocation(), true, null);
    }
}
