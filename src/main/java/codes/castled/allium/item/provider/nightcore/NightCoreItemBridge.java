/*
 * Publishes Allium-native items to NightCore's item bridge under the provider name "allium",
 * creating stacks from ids and reporting the id of a given stack. register installs one adapter
 * and returns a Runnable that removes it later. The adapter delegates every lookup to the
 * ItemService and normalizes ids the same way for creation and for id checks.
 */
package codes.castled.allium.item.provider.nightcore;

import codes.castled.allium.item.AlliumItemDefinition;
import codes.castled.allium.item.ItemRef;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.item.ProviderKey;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import su.nightexpress.nightcore.integration.item.ItemBridge;
import su.nightexpress.nightcore.integration.item.adapter.IdentifiableItemAdapter;
import su.nightexpress.nightcore.integration.item.data.ItemIdData;

/** NightCore ItemBridge publisher for Allium-native identities only. */
public final class NightCoreItemBridge {

  public static final String PROVIDER_NAME = "allium";

  private NightCoreItemBridge() {}

  /**
   * Only items is required; either logger may be null. Call the returned Runnable on shutdown.
   */
  public static Runnable register(
      ItemService items, Consumer<String> infoLogger, Consumer<String> warningLogger) {
    Objects.requireNonNull(items, "items");
    AlliumItemAdapter adapter = new AlliumItemAdapter(items);
    ItemBridge.register(adapter);
    if (infoLogger != null) {
      infoLogger.accept(
          "Registered NightCore ItemBridge provider 'allium' for ExcellentShop and NightCore plugins.");
    }
    // Any Throwable during unregistration is logged, never rethrown, so the returned Runnable does
    // not throw.
    return () -> {
      try {
        // Unregister only if the registered adapter is still this one.
        if (ItemBridge.getAdapter(PROVIDER_NAME) == adapter) {
          ItemBridge.registry().unregister(PROVIDER_NAME);
        }
      } catch (Throwable throwable) {
        if (warningLogger != null) {
          warningLogger.accept(
              "Could not unregister NightCore ItemBridge provider 'allium': " + throwable.getMessage());
        }
      }
    };
  }

  static final class AlliumItemAdapter extends IdentifiableItemAdapter {
    private final ItemService items;

    AlliumItemAdapter(ItemService items) {
      super(PROVIDER_NAME);
      this.items = items;
    }

    public @Nullable ItemStack createItem(@NotNull String itemId) {
      String id = normalizeId(itemId);
      if (id == null) {
        return null;
      }
      ProviderKey key = ProviderKey.allium(id);
      ItemRef ref = items.refForKey(key);
      // An empty creation result becomes null, matching the nullable return.
      return items.create(ref).itemStack().orElse(null);
    }

    public @Nullable String getItemId(@NotNull ItemStack item) {
      if (item.getType().isAir()) {
        return null;
      }
      Optional<ItemRef> ref = items.identify(item);
      if (ref.isEmpty()
          || !ref.get().appearance().isAllium()) {
        // Only Allium-native items have an Allium id.
        return null;
      }
      String id = ref.get().appearance().id();
      // Signed or privileged definitions are hidden unless the item carries a behavior id.
      Optional<AlliumItemDefinition> definition = items.getAlliumItem(id);
      // When no definition is found, the id is returned unfiltered.
      if (definition.isPresent()
          && (definition.get().signed() || definition.get().privileged())
          && ref.get()
              .behaviorId()
              .isEmpty()) {
        return null;
      }
      return id;
    }

    /**
     * Tied to getItemId, so the signed and privileged hiding rules apply here as well.
     */
    public boolean canHandle(@NotNull ItemStack item) {
      return getItemId(item) != null;
    }

    @Override
    public boolean canHandle(@NotNull ItemIdData data) {
      // Only checks that a definition exists; the signed or privileged filter in getItemId does
      // not apply to ids.
      String id = normalizeId(data.getItemId());
      return id != null && items.getAlliumItem(id).isPresent();
    }

    static @Nullable String normalizeId(@Nullable String rawId) {
      if (rawId == null) {
        return null;
      }
      // The prefix check runs after lowercasing, so it ignores case. Example: "  Allium:Ruby_Sword
      // " becomes "allium:ruby_sword", then "ruby_sword"; a bare "allium:" becomes empty and
      // returns null.
      String id = rawId.trim().toLowerCase(Locale.ROOT);
      if (id.startsWith("allium:")) {
        id = id.substring("allium:".length()).trim();
      }
      return id.isEmpty() ? null : id;
    }
  }
}
