/*
 * Checks GriefPrevention claims by finding the claim at a location and, if there is one, asking
 * that claim whether the player holds the needed permission. Each check first requires the plugin
 * instance and its data store to be present. An unclaimed spot is allowed, and a claim's denial
 * text becomes a deny decision tagged with name().
 */
package codes.castled.allium.protection.griefprevention;

import codes.castled.allium.protection.ProtectionDecision;
import codes.castled.allium.protection.ProtectionHook;

import java.util.function.Supplier;

import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.ClaimPermission;
import me.ryanhamshire.GriefPrevention.GriefPrevention;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.jetbrains.annotations.Nullable;

public final class GriefPreventionProtectionHook implements ProtectionHook {
    @Override
    public String name() {
        return "GriefPrevention";
    }

    @Override
    public ProtectionDecision checkBlockBreak(Player player, Location location, @Nullable Event event) {
        GriefPrevention griefPrevention = GriefPrevention.instance;
        // When the plugin state is missing the check throws instead of returning a decision, so an
        // absent data store can never count as permission.
        if (griefPrevention == null || griefPrevention.dataStore == null) {
            throw new IllegalStateException("GriefPrevention is enabled but its data store is unavailable");
        }
        Claim claim = griefPrevention.dataStore.getClaimAt(location, false, null);
        if (claim == null) {
            return ProtectionDecision.allow();
        }
        // Breaking a block inside a claim is judged by the Build permission; a null supplier is
        // read as granted, and otherwise its text is the denial reason.
        Supplier<String> denial = claim.checkPermission(player, ClaimPermission.Build, event);
        return denial == null ? ProtectionDecision.allow() : ProtectionDecision.deny(name(), denial.get());
    }

    @Override
    public ProtectionDecision checkEntityInteraction(Player player, Entity target, @Nullable Event event) {
        GriefPrevention griefPrevention = GriefPrevention.instance;
        if (griefPrevention == null || griefPrevention.dataStore == null) {
            throw new IllegalStateException("GriefPrevention is enabled but its data store is unavailable");
        }
        // The claim is looked up at the target entity's position, not the player's, and entity
        // interaction is judged by the Inventory permission.
        Claim claim = griefPrevention.dataStore.getClaimAt(target.getLocation(), false, null);
        if (claim == null) {
            return ProtectionDecision.allow();
        }
        Supplier<String> denial = claim.checkPermission(player, ClaimPermission.Inventory, event);
        return denial == null ? ProtectionDecision.allow() : ProtectionDecision.deny(name(), denial.get());
    }

    @Override
    public boolean claimed(Location location) {
        GriefPrevention griefPrevention = GriefPrevention.instance;
        if (griefPrevention == null || griefPrevention.dataStore == null) {
            throw new IllegalStateException("GriefPrevention is enabled but its data store is unavailable");
        }
        // True whenever any claim covers the location, whatever permissions the caller may hold.
        return griefPrevention.dataStore.getClaimAt(location, false, null) != null;
    }
}
