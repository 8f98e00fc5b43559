/*
 * Bridges the adapter to CraftEngine's static API. It reports the engine's lifecycle flags, counts
 * loaded items, builds a Bukkit stack from a namespaced id, reads the custom id back from a stack,
 * and checks whether an item's update chain contains a reset operation. Every call goes straight
 * to the engine's static entry points, and no state is kept between calls.
 */
package codes.castled.allium.item.provider.craftengine;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Objects;

import net.momirealms.craftengine.bukkit.api.CraftEngineItems;
import net.momirealms.craftengine.bukkit.item.BukkitItemDefinition;
import net.momirealms.craftengine.core.item.updater.ItemUpdateConfig;
import net.momirealms.craftengine.core.item.updater.ItemUpdater;
import net.momirealms.craftengine.core.item.updater.impl.ResetOperation;
import net.momirealms.craftengine.core.plugin.CraftEngine;
import net.momirealms.craftengine.core.util.Key;

import org.bukkit.inventory.ItemStack;

final class CraftEngineNativeAccess implements CraftEngineAccess {
  @Override
  public Lifecycle lifecycle() {
    CraftEngine engine = CraftEngine.instance();
    if (engine == null) {
      // When no engine instance exists yet, only the third flag is set (the slot filled from
      // isEnabling below), so the adapter sees a not-disabled, not-reloading, not-loaded engine.
      return new Lifecycle(false, false, true, false);
    }
    return new Lifecycle(
        engine.isDisabled() || engine.isStopping(),
        engine.isReloading() || engine.isReloadingPack() || engine.isReloadingHost(),
        engine.isEnabling(),
        engine.isFullyLoaded());
  }

  @Override
  public int loadedItemCount() {
    // A null list becomes a NullPointerException, which the adapter's readiness check catches as a
    // failure.
    return Objects.requireNonNull(CraftEngineItems.loadedItems(), "CraftEngine loadedItems()").size();
  }

  @Override
  public ItemStack build(String id) {
    BukkitItemDefinition definition = CraftEngineItems.byId(Key.of(id));
    // An unknown id yields null rather than an exception, and the adapter turns null into an
    // unknown-id result.
    return definition == null ? null : definition.buildBukkitItem();
  }

  @Override
  public String nativeId(ItemStack stack) {
    Key customItemId = CraftEngineItems.getCustomItemId(stack);
    return customItemId == null ? null : customItemId.asString();
  }

  @Override
  public boolean hasResetUpdater(String id) throws ReflectiveOperationException {
    BukkitItemDefinition definition = CraftEngineItems.byId(Key.of(id));
    // Short-circuits, so an unknown id or an item without an updater returns false without
    // touching reflection.
    return definition != null
        && definition.updater().isPresent()
        && containsReset(definition.updater().orElseThrow());
  }

  /** Reads the private version chain reflectively and reports whether any version contains a reset updater. */
  static boolean containsReset(ItemUpdateConfig config) throws ReflectiveOperationException {
    // A renamed or removed field makes this throw NoSuchFieldException, which propagates to the
    // caller as a ReflectiveOperationException.
    Field field = ItemUpdateConfig.class.getDeclaredField("versions");
    // Type, instance-ness and accessibility are all checked before reading, so a changed field
    // layout fails loudly instead of returning a wrong answer.
    if (field.getType() != List.class
        || Modifier.isStatic(field.getModifiers())
        || !field.trySetAccessible()) {
      throw new IllegalAccessException(
          "CraftEngine ItemUpdateConfig.versions must be an accessible instance List");
    }
    Object value = field.get(config);
    if (!(value instanceof List<?> versions)) {
      throw new IllegalStateException("CraftEngine ItemUpdateConfig.versions is not a List");
    }
    boolean hasReset = false;
    for (Object element : versions) {
      // An unexpected element aborts the whole check rather than being skipped, so a partial scan
      // never reports false.
      if (!(element instanceof ItemUpdateConfig.Version version) || version.updaters() == null) {
        throw new IllegalStateException("CraftEngine updater version schema changed");
      }
      for (ItemUpdater updater : version.updaters()) {
        if (updater == null) {
          throw new IllegalStateException("CraftEngine updater is null");
        }
        // The scan continues after a match, so every updater in every version is still
        // null-checked.
        if (updater instanceof ResetOperation) {
          hasReset = true;
        }
      }
    }
    return hasReset;
  }
}
