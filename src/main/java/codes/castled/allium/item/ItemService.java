/*
 * Keeps the registries that turn provider-qualified item keys into stamped Bukkit stacks, and
 * reads those stacks back into verified ItemRef identities. Creation resolves a provider adapter
 * and builds the carrier. stampMetadata then writes schema, appearance, behavior, state and, for
 * signed behaviors, an instance UUID plus an HMAC signature into the PersistentDataContainer.
 * identify reverses this: it weighs native provider answers against the stamp, falls back to
 * appearance bindings, and verifies signatures. Any failure degrades the stack to its plain
 * vanilla carrier. State edits, adoption, rebinding and appearance swaps all re-enter
 * stampMetadata or re-sign only after identify has confirmed the current identity. Every registry
 * is a concurrent map or set shared by all of these paths.
 */
package codes.castled.allium.item;

import codes.castled.allium.core.FaultInjection;
import codes.castled.allium.item.library.EnchantmentAdapter;
import codes.castled.allium.pack.AssetManifest;
import codes.castled.allium.text.TextFormatter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/** Provider-aware item registry, detection engine, and PersistentDataContainer metadata serializer. */
public final class ItemService {

  /** The Allium item namespace. */
  public static final String NAMESPACE = "allium";
  /**
   * Read only by readLegacyMetadata. There it selects whole keys in this namespace, plus keys in
   * the Allium namespace whose key part starts with this text.
   */
  public static final String LEGACY_CARDS_NAMESPACE = "alliumcards";
  /**
   * stampMetadata writes the caller's schema version here. identify accepts only the value 1 and
   * otherwise keeps its default of 1.
   */
  public static final NamespacedKey KEY_SCHEMA_VERSION = new NamespacedKey(NAMESPACE, "schema_version");
  /**
   * Together with KEY_ITEM_ID this forms the stamped appearance. Both must be present and
   * non-blank for identify or storedAppearanceForStateEdit to rebuild a ProviderKey.
   */
  public static final NamespacedKey KEY_PROVIDER = new NamespacedKey(NAMESPACE, "provider");
  public static final NamespacedKey KEY_ITEM_ID = new NamespacedKey(NAMESPACE, "item_id");
  public static final NamespacedKey KEY_BEHAVIOR_ID = new NamespacedKey(NAMESPACE, "behavior_id");
  /**
   * The instance UUID is one of the inputs to every signature, so changing it invalidates the
   * stored signature.
   */
  public static final NamespacedKey KEY_INSTANCE_UUID = new NamespacedKey(NAMESPACE, "instance_uuid");
  /**
   * The mere presence of this key marks a stack as claimed. adopt refuses such stacks, and
   * identify forces verification whenever the key exists.
   */
  public static final NamespacedKey KEY_SIGNATURE = new NamespacedKey(NAMESPACE, "signature");
  /**
   * Read only by readLegacyMetadata. The value is trimmed and reported as the legacy custom
   * discriminator.
   */
  public static final NamespacedKey KEY_LEGACY_CUSTOM_ITEM_ID =
      new NamespacedKey(NAMESPACE, "custom_item_id");
  /**
   * adoptLegacy reads this raw id and may use it as the appearance when the matching provider is
   * not ready.
   */
  public static final NamespacedKey KEY_LEGACY_NEXO_ID = new NamespacedKey("nexo", "id");

  /** PersistentDataContainer key prefix for state variables. */
  public static final String STATE_KEY_PREFIX = "state_";

  /** Registered provider adapters, keyed by lowercase provider name. */
  private final Map<String, ItemProviderAdapter> providers = new ConcurrentHashMap<>();

  /** Per-item-ID named model-variant initialisers. */
  private record ItemVariants(Set<String> names, BiConsumer<ItemStack, String> initialize) {}

  /**
   * Decides an item rendering's {@code custom_model_data} integer from the stack's current state.
   *
   * <p>The selector must be <strong>pure</strong>: it may inspect only the provided immutable
   * state snapshot.</p>
   */
  @FunctionalInterface
  public interface ModelSelector {
    /** {@code null} leaves the stack's current {@code CustomModelData} untouched. */
    @Nullable Integer select(Map<String, String> state);
  }

  /**
   * Keyed by bare item id without the "allium:" prefix. Entries are added only through
   * registerVariants, which never replaces an existing one.
   */
  private final Map<String, ItemVariants> variantsByItem = new ConcurrentHashMap<>();

  /** Recipes registered by addons. */
  private final Map<NamespacedKey, Recipe> addonRecipes = new ConcurrentHashMap<>();
  /**
   * When a recipe has a non-empty entry here, only these references are accepted as its add-on
   * ingredients and the recipe's own choices are ignored.
   */
  private final Map<NamespacedKey, Set<ItemRef>> addonRecipeAllowedIngredients =
      new ConcurrentHashMap<>();

  /** Callbacks applied to created stacks, keyed by item ID. */
  private final Map<String, Consumer<ItemStack>> decorations = new ConcurrentHashMap<>();

  /** Registered built-in items that should not appear in give tab-completion. */
  private final Set<String> internalItems = ConcurrentHashMap.newKeySet();

  /** Registered Allium item definitions, keyed by item ID. */
  private final Map<String, AlliumItemDefinition> alliumDefinitions = new ConcurrentHashMap<>();

  /** Appearance-to-behavior bindings used for reverse resolution of behaviors. */
  private final Map<ProviderKey, String> appearanceToBehavior = new ConcurrentHashMap<>();

  /** Signed behaviors that share a deterministic nonce so their stacks stay mergeable. */
  private final Set<String> stackableSignedBehaviors = ConcurrentHashMap.newKeySet();

  /** Deterministic display appearance for each canonical behavior, supplied by the caller. */
  private final Map<String, ProviderKey> behaviorPreferredAppearance = new ConcurrentHashMap<>();

  /** Behaviors that are server-privileged and always signed. */
  private final Set<String> privilegedBehaviors = ConcurrentHashMap.newKeySet();

  /** Behaviors that require HMAC signatures for tamper protection (includes privileged). */
  private final Set<String> signedBehaviors = ConcurrentHashMap.newKeySet();

  /** Pure render-model selectors keyed by normalized item id ({@code allium:<id>} behaviors). */
  private final Map<String, ModelSelector> modelSelectors = new ConcurrentHashMap<>();

  /** Closed, validated core-tool identity table. */
  private volatile Map<String, AssetManifest.Tool> coreToolModels = Map.of();

  /**
   * One-shot warnings keyed by message: the first occurrence is operator-visible,
   * repeats stay quiet.
   */
  private final Set<String> warnedDiagnostics = ConcurrentHashMap.newKeySet();

  /**
   * Epoch milliseconds until which runtime adoption of privileged behaviors is allowed. Zero keeps
   * the window closed, because the current time is never below zero.
   */
  private volatile long privilegedAdoptionWindowUntilEpochMillis = 0L;

  /** Factory used to create carrier items. */
  private final Function<Material, ItemStack> itemStackFactory;
  /**
   * Signs in stampMetadata and updateState and verifies in identify. Items therefore verify only
   * against the key material this signer holds.
   */
  private final ItemHmacSigner hmacSigner;
  /**
   * Receives one-shot warnings through warnDiagnosticOnce and every privileged adoption notice
   * directly.
   */
  private final Consumer<String> diagnosticLogger;

  /**
   * Uses ItemStack::new as the carrier factory, ItemHmacSigner.randomEphemeral() as the signer,
   * and a logger that discards every message.
   */
  public ItemService() {
    this(ItemStack::new, ItemHmacSigner.randomEphemeral(), message -> {});
  }

  /**
   * Keeps real ItemStack construction but takes the signer and diagnostic sink from the caller.
   */
  public ItemService(ItemHmacSigner hmacSigner, Consumer<String> diagnosticLogger) {
    this(ItemStack::new, hmacSigner, diagnosticLogger);
  }

  /**
   * Lets callers replace carrier construction while keeping the ephemeral signer and silent
   * logger.
   */
  public ItemService(Function<Material, ItemStack> itemStackFactory) {
    this(itemStackFactory, ItemHmacSigner.randomEphemeral(), message -> {});
  }

  /**
   * All other constructors delegate here. Both built-in adapters are registered before the service
   * is usable, so "minecraft" and the Allium namespace always resolve.
   */
  public ItemService(
      Function<Material, ItemStack> itemStackFactory,
      ItemHmacSigner hmacSigner,
      Consumer<String> diagnosticLogger) {
    this.itemStackFactory = Objects.requireNonNull(itemStackFactory, "itemStackFactory");
    this.hmacSigner = Objects.requireNonNull(hmacSigner, "hmacSigner");
    this.diagnosticLogger =
        Objects.requireNonNull(diagnosticLogger, "diagnosticLogger");
    // Both built-ins report READY. identify and bindSignedBehavior skip them by name when they
    // scan native providers.
    registerProvider(new VanillaItemProviderAdapter());
    registerProvider(new BuiltInAlliumProviderAdapter());
  }

  /** Returns the configured item HMAC signer. */
  public ItemHmacSigner getHmacSigner() {
    return hmacSigner;
  }

  /** Resets one-shot diagnostic warnings so they can be logged again after a reload. */
  public void resetDiagnosticsOnReload() {
    // Clears both this service's one-shot set and ProviderKey's deprecation warnings, so each
    // distinct message can log once more.
    warnedDiagnostics.clear();
    ProviderKey.resetDeprecationWarnings();
  }

  // ══════════════════════════════════════════════════════
  //  Provider Lifecycle
  // ══════════════════════════════════════════════════════

  public void registerProvider(ItemProviderAdapter adapter) {
    // Names are trimmed and lowercased before storage. Registering a second adapter with the same
    // name replaces the first.
    Objects.requireNonNull(adapter, "adapter");
    providers.put(adapter.providerName().trim().toLowerCase(Locale.ROOT), adapter);
  }

  /**
   * Applies the same trim and lowercase as registration, so " Minecraft " finds the vanilla
   * adapter. A null name yields empty instead of throwing.
   */
  public Optional<ItemProviderAdapter> getProvider(String name) {
    if (name == null) return Optional.empty();
    return Optional.ofNullable(providers.get(name.trim().toLowerCase(Locale.ROOT)));
  }

  // ══════════════════════════════════════════════════════
  //  Allium Items
  // ══════════════════════════════════════════════════════

  /** Registers an Allium-exclusive item definition. */
  public void registerAlliumItem(AlliumItemDefinition definition) {
    // The definition is stored under definition.id() exactly as given, while getAlliumItem and
    // unregisterAlliumItem look up the trimmed lowercase form. Behavior-related tables are touched
    // only when a behavior id is present.
    Objects.requireNonNull(definition, "definition");
    alliumDefinitions.put(definition.id(), definition);
    if (definition.behaviorId() != null) {
      appearanceToBehavior.put(definition.providerKey(), definition.behaviorId());
      // putIfAbsent means the first definition registered for a behavior keeps the preferred
      // appearance. Only setPreferredAppearanceForBehavior overrides it later.
      behaviorPreferredAppearance.putIfAbsent(definition.behaviorId(), definition.providerKey());
      // Privileged and signed are tracked separately, but isSignedBehavior treats privileged
      // behaviors as signed too.
      if (definition.privileged()) {
        privilegedBehaviors.add(definition.behaviorId());
      }
      if (definition.signed()) {
        signedBehaviors.add(definition.behaviorId());
      }
    }
  }

  /** Registers a signed behavior whose adjacent identical definite carriers are independent units. */
  public void registerStackableSignedItem(AlliumItemDefinition definition) {
    // Checks the privileged flag, not signed. A definition that is signed but not privileged is
    // rejected here.
    if (!definition.privileged()) {
      throw new IllegalArgumentException("Stackable signed definitions must require signatures");
    }
    registerAlliumItem(definition);
    // Added after registerAlliumItem, so the behavior is already privileged, and therefore signed,
    // once it becomes stackable.
    stackableSignedBehaviors.add(definition.behaviorId());
  }

  /** Removes a previously registered Allium-exclusive item definition. */
  public void unregisterAlliumItem(String id) {
    // Id-keyed tables are cleaned for every removed definition. Behavior tables are cleaned only
    // when the removed definition had a behavior id.
    AlliumItemDefinition removed = alliumDefinitions.remove(id.trim().toLowerCase(Locale.ROOT));
    if (removed != null) {
      // Clean up all ancillary registrations tied to this definition
      internalItems.remove(removed.id());
      variantsByItem.remove(removed.id());
      decorations.remove(removed.id());
    }
    if (removed != null && removed.behaviorId() != null) {
      // The two-argument removes delete a binding only if it still points at this definition. A
      // later rebinding of the same appearance or behavior survives.
      appearanceToBehavior.remove(removed.providerKey(), removed.behaviorId());
      behaviorPreferredAppearance.remove(removed.behaviorId(), removed.providerKey());
      signedBehaviors.remove(removed.behaviorId());
      stackableSignedBehaviors.remove(removed.behaviorId());
      privilegedBehaviors.remove(removed.behaviorId());
    }
  }

  // ══════════════════════════════════════════════════════
  //  Recipe Management
  // ══════════════════════════════════════════════════════

  /** Registers a crafting/smelting recipe for an add-on item. */
  public void registerRecipe(NamespacedKey key, Recipe recipe) {
    // Clearing the allowed set makes this recipe fall back to matching its own RecipeChoice
    // options.
    addonRecipes.put(key, recipe);
    addonRecipeAllowedIngredients.remove(key);
  }

  /** Registers a recipe whose add-on choices accept exactly the supplied item references. */
  public void registerRecipe(
      NamespacedKey key, Recipe recipe, Collection<ItemRef> allowedIngredients) {
    addonRecipes.put(key, recipe);
    // A null or empty collection is treated the same as the two-argument overload.
    if (allowedIngredients == null || allowedIngredients.isEmpty()) {
      addonRecipeAllowedIngredients.remove(key);
    } else {
      // Set.copyOf snapshots and deduplicates the references, and throws on null elements.
      addonRecipeAllowedIngredients.put(key, Set.copyOf(allowedIngredients));
    }
  }

  /** Removes a recipe from the local lookup. */
  public void removeRecipe(NamespacedKey key) {
    // Removes both maps so a later registration under the same key starts clean.
    addonRecipes.remove(key);
    addonRecipeAllowedIngredients.remove(key);
  }

  /** Returns true if the given item stack is a registered Allium ingredient for a crafting recipe. */
  public boolean isAddonCraftIngredient(ItemStack stack, @Nullable Recipe ownerRecipe) {
    // The owner recipe must be Keyed and registered here, and the stack must identify with a
    // verified behavior. A plain vanilla stack therefore never counts as an add-on ingredient.
    if (!(ownerRecipe instanceof Keyed keyed)) return false;
    Recipe recipe = addonRecipes.get(keyed.getKey());
    if (recipe == null || identifyBehavior(stack).isEmpty()) return false;
    Set<ItemRef> allowed = addonRecipeAllowedIngredients.get(keyed.getKey());
    if (allowed != null && !allowed.isEmpty()) {
      // An explicit allowed set wins: the stack must match one reference by appearance, behavior
      // if given, and listed state.
      return allowed.stream().anyMatch(ref -> matches(stack, ref));
    }
    Collection<RecipeChoice> choices;
    // Only shaped and shapeless recipes expose choices here. Any other recipe type never accepts
    // add-on ingredients.
    if (recipe instanceof ShapedRecipe shaped) {
      choices = shaped.getChoiceMap().values();
    } else if (recipe instanceof ShapelessRecipe shapeless) {
      choices = shapeless.getChoiceList();
    } else {
      return false;
    }
    return choices.stream().anyMatch(choice -> matchesRecipeChoice(stack, choice));
  }

  /** Returns true if the given item stack is a registered Allium ingredient for a smelting recipe. */
  public boolean isAddonCookingIngredient(
      ItemStack stack, InventoryType type, @Nullable ItemStack result) {
    // Scans every registered recipe and returns on the first cooking recipe whose station, input
    // and result all fit.
    if (identifyBehavior(stack).isEmpty()) return false;
    for (var entry : addonRecipes.entrySet()) {
      Recipe recipe = entry.getValue();
      if (!(recipe instanceof CookingRecipe cookingRecipe)) continue;

      // Maps the inventory to the recipe class it runs. A smoker only considers SmokingRecipe
      // entries, and any other inventory type skips every recipe.
      boolean typeMatches = switch (type) {
        case FURNACE -> recipe instanceof FurnaceRecipe;
        case BLAST_FURNACE -> recipe instanceof BlastingRecipe;
        case SMOKER -> recipe instanceof SmokingRecipe;
        default -> false;
      };
      if (!typeMatches) continue;

      Set<ItemRef> allowed = addonRecipeAllowedIngredients.get(entry.getKey());
      // The condition binds as (allowed == null || allowed.isEmpty()), so the recipe's input
      // choice is used only when no explicit allowed set exists.
      boolean ingredientAccepted = allowed == null || allowed.isEmpty()
          ? matchesRecipeChoice(stack, cookingRecipe.getInputChoice())
          : allowed.stream().anyMatch(ref -> matches(stack, ref));
      // A null result skips the output check, so any matching input on the right station is
      // enough.
      if (ingredientAccepted
          && (result == null || matchesRecipeItem(result, recipe.getResult()))) {
        return true;
      }
    }
    return false;
  }

  /** Matches a stack against an exact RecipeChoice using Allium identity for stamped options. */
  boolean matchesRecipeChoice(@Nullable ItemStack stack, @Nullable RecipeChoice choice) {
    // Only ExactChoice is handled; MaterialChoice and other kinds never match. An exact choice
    // with no listed options defers to its own test.
    if (stack == null || !(choice instanceof RecipeChoice.ExactChoice exact)) return false;
    List<ItemStack> choices = exact.getChoices();
    if (choices == null || choices.isEmpty()) return exact.test(stack);
    for (ItemStack option : choices) {
      if (matchesRecipeItem(stack, option)) return true;
    }
    return false;
  }

  /** Keeps vanilla RecipeChoice semantics, while Allium-stamped options match only their identity. */
  boolean matchesRecipeItem(@Nullable ItemStack stack, @Nullable ItemStack option) {
    if (stack == null || option == null) return false;
    // An option that carries a behavior or a non-vanilla appearance must be matched through Allium
    // identity. For example, a stamped wand option rejects a same-material stack that lacks the
    // wand identity.
    Optional<ItemRef> expected = identify(option);
    if (expected.isPresent()
        && (expected.get().behaviorId().isPresent()
            || !expected.get().appearance().isVanilla())) {
      return matches(stack, expected.get());
    }
    // Plain options match only stacks with no verified behavior and no raw claim keys. A stamped
    // stack whose signature failed still cannot satisfy a vanilla option.
    if (identifyBehavior(stack).isEmpty() && !hasAlliumClaimMetadata(stack)) {
      return option.isSimilar(stack);
    }
    return false;
  }

  /**
   * Checks raw key presence only, without verification, so a stack rejected by identify still
   * counts as claimed.
   */
  private static boolean hasAlliumClaimMetadata(@Nullable ItemStack stack) {
    if (stack == null || !stack.hasItemMeta()) return false;
    ItemMeta meta = stack.getItemMeta();
    if (meta == null) return false;
    PersistentDataContainer container = meta.getPersistentDataContainer();
    return container != null
        && (container.has(KEY_BEHAVIOR_ID, PersistentDataType.STRING)
        || container.has(KEY_SIGNATURE, PersistentDataType.STRING));
  }

  // ══════════════════════════════════════════════════════
  //  Decorations
  // ══════════════════════════════════════════════════════

  /** Registers a decoration callback for a specific item ID. */
  public void decorate(String id, Consumer<ItemStack> decoration) {
    // Consulted only in createInternal, and only for Allium appearances whose bare id equals this
    // key. A later call replaces the earlier decoration.
    decorations.put(id, decoration);
  }

  /** Registers bounded model variants. First-party only; user items do not get them. */
  public void registerVariants(
      String itemId, Collection<String> variants, BiConsumer<ItemStack, String> initialize) {
    // Set.copyOf drops duplicate names. Each name must match [a-z0-9_]+, so "lit_blue" passes and
    // "Lit" throws.
    Set<String> names = Set.copyOf(variants);
    if (names.stream().anyMatch(name -> !name.matches("[a-z0-9_]+"))) {
      throw new IllegalArgumentException("Invalid item variant name for " + itemId);
    }
    // putIfAbsent makes registration one-shot per item; a second call for the same id throws
    // instead of merging names.
    if (variantsByItem.putIfAbsent(
            itemId, new ItemVariants(names, Objects.requireNonNull(initialize)))
        != null) {
      throw new IllegalArgumentException("Variants already registered for " + itemId);
    }
  }

  /** Returns bounded model variants; empty for user and unknown items. */
  public Set<String> variantNames(String itemId) {
    // Expects the prefixed form: "allium:lantern" looks up "lantern", while a bare "lantern"
    // returns an empty set.
    if (!itemId.startsWith("allium:")) return Set.of();
    ItemVariants variants = variantsByItem.get(itemId.substring("allium:".length()));
    return variants == null ? Set.of() : variants.names();
  }

  /** Applies a registered bounded variant only to the verified first-party built-in. */
  public boolean applyVariant(ItemStack stack, String variant) {
    // The stack must identify, verification included, as an Allium appearance, and its behavior
    // must equal the registered definition's behavior. Only then does the initializer run on the
    // stack.
    ItemRef current = identify(stack).orElse(null);
    if (current == null || !current.appearance().isAllium()) return false;
    String id = current.appearance().id();
    ItemVariants variants = variantsByItem.get(id);
    AlliumItemDefinition definition = alliumDefinitions.get(id);
    if (variants == null
        || definition == null
        || !Optional.ofNullable(definition.behaviorId()).equals(current.behaviorId())
        || !variants.names().contains(variant)) {
      return false;
    }
    variants.initialize().accept(stack, variant);
    return true;
  }

  // ══════════════════════════════════════════════════════
  //  Behavior + Signing Management
  // ══════════════════════════════════════════════════════

  private @Nullable AlliumItemDefinition definitionForBehavior(String behaviorId) {
    // Tries the direct lookup first, so "allium:wand" checks definition "wand" and accepts it only
    // if that definition really carries this behavior.
    if (behaviorId.startsWith(NAMESPACE + ":")) {
      AlliumItemDefinition exact =
          alliumDefinitions.get(behaviorId.substring(NAMESPACE.length() + 1));
      if (exact != null && behaviorId.equals(exact.behaviorId())) return exact;
    }
    // Falls back to a linear scan. If several definitions share a behavior, the first one in the
    // map's iteration order wins.
    for (AlliumItemDefinition definition : alliumDefinitions.values()) {
      if (behaviorId.equals(definition.behaviorId())) return definition;
    }
    return null;
  }

  /** Registers a behavior ID as server-privileged. */
  public void registerPrivilegedBehavior(String behaviorId) {
    // Ids that normalize to null are ignored silently instead of throwing.
    String normalized = ItemRef.normalizeBehaviorId(behaviorId);
    if (normalized == null) return;
    privilegedBehaviors.add(normalized);
  }

  /** Returns true if the given behavior ID is server-privileged. */
  public boolean isPrivilegedBehavior(@Nullable String behaviorId) {
    // Normalizes before lookup, so any form accepted by normalizeBehaviorId matches the stored
    // normalized id; null is never privileged.
    String normalized = ItemRef.normalizeBehaviorId(behaviorId);
    return normalized != null && privilegedBehaviors.contains(normalized);
  }

  /** Sets (or with {@code null}, removes) the render-model selector for an Allium item id. */
  public void setModelSelector(String itemId, @Nullable ModelSelector selector) {
    // The key must equal the bare id that applyModelSelection derives: the Allium appearance id,
    // or the behavior id with its "allium:" prefix removed.
    String key = itemId.trim().toLowerCase(Locale.ROOT);
    if (selector == null) modelSelectors.remove(key);
    else modelSelectors.put(key, selector);
  }

  /** Replaces the closed set of core-owned custom model identities. */
  public void setCoreToolModels(AssetManifest manifest) {
    // Only tools that use an item model enter the table. The volatile field is replaced in one
    // write, so readers see either the whole old table or the whole new one.
    Map<String, AssetManifest.Tool> tools = new LinkedHashMap<>();
    for (AssetManifest.Tool tool : manifest.tools()) {
      if (tool.usesItemModel()) tools.put(tool.id(), tool);
    }
    coreToolModels = Map.copyOf(tools);
  }

  /** Recalculates model data for verified internal state and core-owned tools from current truth. */
  public boolean refreshModelSelection(ItemStack stack) {
    // Returns false when the stack has no container, no stored appearance, or no model change.
    // Otherwise it returns the result of writing the meta back.
    Objects.requireNonNull(stack, "stack");
    ItemMeta meta = stack.getItemMeta();
    PersistentDataContainer container = meta == null ? null : meta.getPersistentDataContainer();
    if (container == null) return false;
    // Uses only the stored appearance, not provider identification.
    ProviderKey appearance = storedAppearanceForStateEdit(container);
    String behavior = container.get(KEY_BEHAVIOR_ID, PersistentDataType.STRING);
    if (!applyModelSelection(
        stack.getType(), meta, appearance, behavior, extractStateMap(container))) {
      return false;
    }
    return stack.setItemMeta(meta);
  }

  /**
   * Chooses and writes model data from state. Example: appearance "allium:wand" gives itemId
   * "wand"; appearance "x:staff" with behavior "allium:wand" also gives "wand". Any other case
   * gives "" and finds no tool or selector.
   */
  private boolean applyModelSelection(
      Material material,
      ItemMeta meta,
      @Nullable ProviderKey appearance,
      @Nullable String behaviorId,
      Map<String, String> state) {
    if (appearance == null) return false;
    String itemId =
        appearance.isAllium()
            ? appearance.id()
            : behaviorId != null && behaviorId.startsWith(NAMESPACE + ":")
                ? behaviorId.substring(NAMESPACE.length() + 1)
                : "";
    AssetManifest.Tool tool = coreToolModels.get(itemId);
    // A tool applies only when the stack's material key equals the tool's carrier, e.g.
    // "diamond_sword". Otherwise the item is treated as having no core tool.
    if (tool != null && !material.getKey().getKey().equals(tool.carrier())) tool = null;
    NamespacedKey currentModel = tool == null ? null : ItemModelComponent.get(meta);
    boolean usesCoreModel =
        tool == null || usesCoreModel(tool, appearance, currentModel);
    // With a tool, the stack must still show a core model. Without one, only Allium appearances
    // continue; a plain custom appearance is left alone.
    if (tool != null ? !usesCoreModel : !appearance.isAllium()) return false;

    ModelSelector selector = modelSelectors.get(itemId);
    Integer cmd =
        selector == null ? null : selector.select(Collections.unmodifiableMap(state));
    // A tool with no selector falls back to its default state's model data. A selector that
    // returns null still stops the update.
    if (selector == null && tool != null) cmd = tool.defaultState().customModelData();
    if (cmd == null) return false;
    boolean changed = false;
    if (tool != null && ItemModelComponent.supported()) {
      // Sets the item model of the first tool state whose model data equals the chosen value.
      // Example: states 1→wand_off and 2→wand_on with a selection of 2 switch the model to
      // wand_on.
      for (AssetManifest.State candidate : tool.states()) {
        if (candidate.customModelData() != cmd) continue;
        NamespacedKey desiredModel = NamespacedKey.fromString(candidate.itemModel());
        if (!Objects.equals(currentModel, desiredModel)) {
          ItemModelComponent.set(meta, desiredModel);
          changed = true;
        }
        break;
      }
    }
    // When the model data already matches, the result reports only whether the item model changed
    // above.
    if (meta.hasCustomModelData() && meta.getCustomModelData() == cmd) return changed;
    meta.setCustomModelData(cmd);
    return true;
  }

  /**
   * With no model component the appearance string stands in. An Allium appearance with no model,
   * or with a model equal to its own key, counts as core; otherwise some tool state must claim the
   * current model.
   */
  private static boolean usesCoreModel(
      AssetManifest.Tool tool, ProviderKey appearance, @Nullable NamespacedKey model) {
    String current = model == null ? appearance.asString() : model.toString();
    if (appearance.isAllium() && (model == null || current.equals(appearance.asString()))) {
      return true;
    }
    for (AssetManifest.State candidate : tool.states()) {
      if (candidate.matchesItemModel(current)) return true;
    }
    return false;
  }

  /**
   * Like registerPrivilegedBehavior, ids that normalize to null are dropped without error.
   */
  public void registerSignedBehavior(String behaviorId) {
    String normalized = ItemRef.normalizeBehaviorId(behaviorId);
    if (normalized == null) return;
    signedBehaviors.add(normalized);
  }

  /**
   * Returns true if the given behavior ID requires HMAC signatures.
   * Privileged behaviors are always signed; regular behaviors may opt in.
   */
  public boolean isSignedBehavior(@Nullable String behaviorId) {
    // Either set qualifies, so registering only as privileged is enough to get UUID and signature
    // stamping.
    String normalized = ItemRef.normalizeBehaviorId(behaviorId);
    if (normalized == null) return false;
    return privilegedBehaviors.contains(normalized) || signedBehaviors.contains(normalized);
  }

  public boolean isStackableSignedBehavior(String behaviorId) {
    // Looks the id up as given, without normalizing, against the normalized ids added by
    // registerStackableSignedItem.
    return stackableSignedBehaviors.contains(behaviorId);
  }

  /** Returns the registered Allium item definition by ID. */
  public Optional<AlliumItemDefinition> getAlliumItem(String id) {
    if (id == null) return Optional.empty();
    // Null yields empty. Other ids are trimmed and lowercased, so " Wand " finds a definition
    // stored as "wand".
    return Optional.ofNullable(alliumDefinitions.get(id.trim().toLowerCase(Locale.ROOT)));
  }

  /**
   * Binds an appearance key to a canonical behavior ID for reverse resolution
   * from unsigned carrier item claims back to the authoritative behavior.
   *
   * @param appearance the appearance key to bind
   * @param behaviorId the canonical behavior ID to associate
   */
  public void bindAppearanceToBehavior(ProviderKey appearance, String behaviorId) {
    // Overwrites any earlier binding for the same appearance. The behavior side is normalized
    // first, and null or blank is rejected.
    Objects.requireNonNull(appearance, "appearance");
    String normalized = ItemRef.normalizeBehaviorId(behaviorId);
    if (normalized == null) {
      throw new IllegalArgumentException("behaviorId must not be null or blank");
    }
    appearanceToBehavior.put(appearance, normalized);
  }

  /** Declares the authoritative user-facing appearance for this canonical behavior. */
  public void setPreferredAppearanceForBehavior(String behaviorId, ProviderKey appearance) {
    String normalized = ItemRef.normalizeBehaviorId(behaviorId);
    if (normalized == null) throw new IllegalArgumentException("behaviorId must not be null or blank");
    Objects.requireNonNull(appearance, "appearance");
    // Also writes the reverse binding, so the preferred appearance itself resolves back to this
    // behavior in identify and refForKey.
    behaviorPreferredAppearance.put(normalized, appearance);
    appearanceToBehavior.put(appearance, normalized);
  }

  public Optional<String> resolveBoundBehaviorId(ProviderKey appearance) {
    // Null returns empty instead of reaching the map, because ConcurrentHashMap rejects null keys.
    if (appearance == null) return Optional.empty();
    return Optional.ofNullable(appearanceToBehavior.get(appearance));
  }

  /** Excludes a registered first-party item from generic give completion. */
  public void hideFromGive(String id) {
    // Takes the bare item id; hiddenFromGive and completionIds compare against ids without a
    // namespace.
    internalItems.add(id);
  }

  /** Returns whether the exact appearance is a first-party item hidden from give. */
  public boolean hiddenFromGive(ProviderKey appearance) {
    // Only Allium-namespace appearances can be hidden; a custom provider with the same id is never
    // hidden.
    return NAMESPACE.equals(appearance.provider()) && internalItems.contains(appearance.id());
  }

  /** Returns sorted completion identifiers of registered items not hidden from give. */
  public List<String> completionIds() {
    // Example: definitions "wand" and "lamp", with "lamp" hidden, yield ["allium:wand"].
    return alliumDefinitions.keySet().stream()
        .filter(id -> !internalItems.contains(id))
        .map(id -> NAMESPACE + ":" + id)
        .sorted()
        .toList();
  }

  /** Returns bound appearance keys mapped to behavior IDs. */
  public Map<ProviderKey, String> appearanceBindings() {
    // Returns an immutable snapshot, so later bindings do not show up in a map a caller already
    // holds.
    return Map.copyOf(appearanceToBehavior);
  }

  /** Parses a provider-qualified key with the service's one-shot diagnostic policy. */
  public ItemRef parseRef(String value) {
    // Rejects the deprecated ce: prefix and routes parse warnings through the one-shot set.
    return refForKey(ProviderKey.parse(value, false, this::warnDiagnosticOnce));
  }

  /** Parses a provider-qualified key; allowDeprecatedPrefix accepts the deprecated ce: prefix. */
  public ItemRef parseRef(String value, boolean allowDeprecatedPrefix) {
    return refForKey(ProviderKey.parse(value, allowDeprecatedPrefix, this::warnDiagnosticOnce));
  }

  /** Returns a complete reference by applying this service's exact appearance-to-behavior binding. */
  public ItemRef refForKey(ProviderKey key) {
    // An explicit appearance binding always wins. For Allium keys, the definition supplies its
    // behavior if unbound plus its default state, and an unknown Allium key uses its own string as
    // the behavior. Non-Allium keys get default state only when bound to a behavior with a
    // definition.
    Objects.requireNonNull(key, "key");
    String behaviorId = appearanceToBehavior.get(key);
    Map<String, String> state = Map.of();
    if (key.isAllium()) {
      AlliumItemDefinition definition = alliumDefinitions.get(key.id());
      if (definition != null) {
        if (behaviorId == null) behaviorId = definition.behaviorId();
        state = definition.defaultState();
      } else if (behaviorId == null) {
        behaviorId = key.asString();
      }
    } else if (behaviorId != null) {
      AlliumItemDefinition definition = definitionForBehavior(behaviorId);
      if (definition != null) state = definition.defaultState();
    }
    // References built here always carry an amount of 1; callers scale them with withAmount.
    return new ItemRef(key, behaviorId, 1, state);
  }

  /** Creates an item for a behavior through its preferred appearance, or the behavior id parsed as a key. */
  public ResolutionResult createForBehavior(String behaviorId, int amount) {
    // The preferred appearance is used when one is set; otherwise the normalized behavior id
    // itself is parsed as the key. The behavior is then forced to the normalized id, overriding
    // whatever refForKey bound.
    String normalized = ItemRef.normalizeBehaviorId(behaviorId);
    if (normalized == null) throw new IllegalArgumentException("behaviorId must not be null or blank");
    ItemRef ref =
        refForKey(
                behaviorPreferredAppearance.getOrDefault(normalized, ProviderKey.parse(normalized)))
            .withBehaviorId(normalized)
            .withAmount(amount);
    return create(ref);
  }

  // ══════════════════════════════════════════════════════
  //  Creation
  // ══════════════════════════════════════════════════════

  /** Creates a Bukkit ItemStack from an item reference, with metadata persistence. */
  public ResolutionResult create(ItemRef ref) {
    // Plain creation: a fresh instance UUID, bound behaviors applied, and signing only if the
    // behavior requires it.
    return createInternal(ref, null, true, false);
  }

  /**
   * Provider status is checked in order absent, loading, failed before any item is built. The
   * provider's stack is then sized, stamped and decorated, and only a resolved stack leaves this
   * method.
   */
  private ResolutionResult createInternal(
      ItemRef ref, @Nullable String preservedInstanceUuid, boolean applyBoundBehavior, boolean forceSign) {
    Objects.requireNonNull(ref, "ref");
    ProviderKey appearance = ref.appearance();
    ItemProviderAdapter provider = providers.get(appearance.provider());
    if (provider == null || provider.status() == ProviderStatus.ABSENT) {
      return ResolutionResult.providerAbsent(
          appearance,
          "Item provider '" + appearance.provider() + "' is not installed or enabled");
    }
    if (provider.status() == ProviderStatus.LOADING) {
      return ResolutionResult.providerLoading(
          appearance, "Item provider '" + appearance.provider() + "' is still loading its item registry");
    }
    if (provider.status() == ProviderStatus.FAILED) {
      return ResolutionResult.providerFailed(
          appearance, "Item provider '" + appearance.provider() + "' failed to initialize");
    }

    ResolutionResult result = provider.createItem(appearance.id());
    if (!result.isResolved()) {
      return result;
    }

    ItemStack stack = result.itemStack().orElseThrow();
    // A provider that yields air is reported as an unknown id, because air cannot hold meta or
    // stamps.
    if (stack.getType() == Material.AIR || stack.getType().isAir()) {
      return ResolutionResult.unknownId(appearance, "Provider returned AIR for " + appearance);
    }
    stack.setAmount(ref.amount());

    // An explicit behavior on the reference always wins. The appearance binding is consulted only
    // when applyBoundBehavior is true, which swapOrRefreshAppearance turns off after choosing the
    // behavior itself.
    String behaviorId =
        ref.behaviorId().orElseGet(
            () -> applyBoundBehavior ? appearanceToBehavior.get(appearance) : null);
    Map<String, String> state = new LinkedHashMap<>();
    AlliumItemDefinition definition =
        behaviorId == null ? null : definitionForBehavior(behaviorId);
    if (definition != null) {
      state.putAll(definition.defaultState());
    }
    // Reference state is merged after the defaults, so a default level=1 with a reference level=3
    // stamps level=3.
    state.putAll(ref.stateData());
    stampMetadata(
        stack, ref.schemaVersion(), appearance, behaviorId, state, preservedInstanceUuid, forceSign);

    // Apply decoration for built-in Allium items
    Consumer<ItemStack> decoration =
        appearance.isAllium() ? decorations.get(appearance.id()) : null;
    if (decoration != null) {
      decoration.accept(stack);
    }

    return ResolutionResult.resolved(appearance, stack);
  }

  // ══════════════════════════════════════════════════════
  //  Offline Adoption
  // ══════════════════════════════════════════════════════

  public void enablePrivilegedAdoptionWindow(long activeMillis) {
    // Any non-positive length closes the window immediately.
    if (activeMillis <= 0L) {
      privilegedAdoptionWindowUntilEpochMillis = 0L;
      return;
    }
    // Example: 60000 opens the window for one minute from now. Calling again restarts it from the
    // new time instead of extending it.
    privilegedAdoptionWindowUntilEpochMillis = System.currentTimeMillis() + activeMillis;
  }

  public void disablePrivilegedAdoptionWindow() {
    privilegedAdoptionWindowUntilEpochMillis = 0L;
  }

  public boolean isPrivilegedAdoptionAllowed() {
    // Compares against the stored deadline each time, so the window closes by itself without any
    // timer.
    return System.currentTimeMillis() < privilegedAdoptionWindowUntilEpochMillis;
  }

  public long privilegedAdoptionWindowRemainingMillis() {
    // Clamped at zero, so a closed or expired window reports 0 rather than a negative value.
    return Math.max(0L, privilegedAdoptionWindowUntilEpochMillis - System.currentTimeMillis());
  }

  /**
   * Adopts a traditional vanilla item stack into the Allium behavior engine by assigning
   * its metadata stamps and HMAC signatures in place.
   *
   * @param stack to adopt (must have a valid ItemMeta)
   * @param appearance the appearance key representing this item
   * @param behaviorId the behavior to assign to the item
   * @param initialState initial state variables
   * @return true if successfully adopted
   */
  public boolean adopt(
      ItemStack stack,
      ProviderKey appearance,
      String behaviorId,
      Map<String, String> initialState) {
    // Runtime path: privileged behaviors succeed only while the adoption window is open.
    return adopt(stack, appearance, behaviorId, initialState, false);
  }

  /**
   * Adopts a legacy custom item. A vanilla-identified stack that carries a stored Nexo id keeps
   * that id as its appearance while the Nexo provider is not ready.
   */
  public boolean adoptLegacy(
      ItemStack stack,
      ProviderKey appearance,
      String behaviorId,
      Map<String, String> initialState) {
    // The stack must identify and have meta. Non-vanilla identities keep their detected
    // appearance; only vanilla-identified stacks take the caller's appearance or the stored legacy
    // id.
    ItemRef identity = identify(stack).orElse(null);
    ItemMeta meta = stack.getItemMeta();
    if (identity == null || meta == null) return false;
    ProviderKey adoptedAppearance = identity.appearance();
    if (adoptedAppearance.isVanilla()) {
      adoptedAppearance = appearance;
      ItemProviderAdapter nexo = providers.get("nexo");
      String rawNexoId = meta.getPersistentDataContainer().get(KEY_LEGACY_NEXO_ID, PersistentDataType.STRING);
      // The raw legacy id replaces the appearance only while the provider matching
      // KEY_LEGACY_NEXO_ID's namespace is missing or not ready. An id that ProviderKey.of rejects
      // leaves the caller's appearance in place.
      if (rawNexoId != null
          && (nexo == null || nexo.status() != ProviderStatus.READY)) {
        try {
          adoptedAppearance = ProviderKey.of("nexo", rawNexoId);
        } catch (IllegalArgumentException ignored) {
        }
      }
    }
    // Delegates to the runtime overload, so privileged legacy behaviors still need an open
    // adoption window.
    return adopt(stack, adoptedAppearance, behaviorId, initialState);
  }

  /**
   * Adopts an item stack that carries no Allium behavior or signature stamp by stamping (and,
   * for signed behaviors, signing) it in place.
   *
   * <p>Privileged behaviors are rejected unless {@code allowOfflinePrivileged} is set or the
   * bounded adoption window is active.</p>
   *
   * @param stack   item stack to tag & sign
   * @param appearance provider-qualified appearance key
   * @param behaviorId canonical behavior identifier
   * @param initialState tagging map
   * @param allowOfflinePrivileged true for the offline importer; false for runtime rejection
   * @return true if adopted, false if rejected/invalid
   */
  public boolean adopt(
      ItemStack stack,
      ProviderKey appearance,
      String behaviorId,
      Map<String, String> initialState,
      boolean allowOfflinePrivileged) {
    Objects.requireNonNull(stack, "stack");
    Objects.requireNonNull(appearance, "appearance");
    String normalizedBehaviorId = ItemRef.normalizeBehaviorId(behaviorId);
    if (normalizedBehaviorId == null) {
      throw new IllegalArgumentException("behaviorId must not be null or blank");
    }
    ItemMeta meta = stack.getItemMeta();
    if (meta == null) {
      return false;
    }

    // Unlike identify, this assumes meta always yields a container.
    PersistentDataContainer container = meta.getPersistentDataContainer();

    // Prevents nested/double signing: already-claimed stacks are not adopted again.
    if (container.has(KEY_BEHAVIOR_ID, PersistentDataType.STRING) ||
        container.has(KEY_SIGNATURE, PersistentDataType.STRING)) {
      return false;
    }

    // Privileged behaviors need the offline importer or an active adoption window.
    boolean isPriv = isPrivilegedBehavior(normalizedBehaviorId);
    if (isPriv && !allowOfflinePrivileged && !isPrivilegedAdoptionAllowed()) {
      warnDiagnosticOnce(
          "Refusing runtime adoption of privileged behavior '" + normalizedBehaviorId
              + "': privileged items require the offline importer or an active adoption window.");
      return false;
    }

    // Defaults come first and initial state overrides them key by key.
    Map<String, String> mergedState = new LinkedHashMap<>();
    AlliumItemDefinition definition = definitionForBehavior(normalizedBehaviorId);
    if (definition != null) {
      mergedState.putAll(definition.defaultState());
    }
    mergedState.putAll(initialState);
    // Stamped as schema 1 with no preserved UUID, so signed behaviors get a new random UUID, or
    // the deterministic one for stackable behaviors.
    if (!stampMetadata(stack, 1, appearance, normalizedBehaviorId, mergedState, null, false)) {
      return false;
    }
    // Logged on every success, not through the one-shot set, so every privileged adoption leaves
    // its own record.
    if (isPriv) {
      diagnosticLogger.accept(
          "ADOPTED PRIVILEGED ITEM: behavior='" + normalizedBehaviorId
              + "', appearance=" + appearance
              + (allowOfflinePrivileged ? " (offline importer)" : " (active adoption window)")
              + " for " + stack.getType());
    }
    return true;
  }

  // ══════════════════════════════════════════════════════
  //  Detection
  // ══════════════════════════════════════════════════════

  /** Identifies a Bukkit ItemStack as a provider-qualified reference with state. */
  public Optional<ItemRef> identify(@Nullable ItemStack stack) {
    // Null and air stacks have no identity and return empty.
    if (stack == null || stack.getType() == Material.AIR || stack.getType().isAir()) {
      return Optional.empty();
    }

    // The carrier key is the material name in lowercase, e.g. DIAMOND_SWORD becomes
    // minecraft:diamond_sword. Every rejection path returns this plain key.
    ProviderKey carrier = ProviderKey.minecraft(stack.getType().name().toLowerCase(Locale.ROOT));
    int schemaVersion = 1;
    ProviderKey stampedAppearance = null;
    String behaviorId = null;
    String instanceUuid = null;
    String signature = null;
    boolean signedClaim = false;
    Map<String, String> state = new LinkedHashMap<>();

    ItemMeta meta = stack.getItemMeta();
    if (meta != null) {
      PersistentDataContainer pdc = meta.getPersistentDataContainer();
      if (pdc != null) {
        Integer versionTag = pdc.get(KEY_SCHEMA_VERSION, PersistentDataType.INTEGER);
        // The range check admits only 1; any other stored version leaves the default of 1.
        if (versionTag != null && versionTag >= 1 && versionTag <= 1) {
          schemaVersion = versionTag;
        }

        String stampedProvider = pdc.get(KEY_PROVIDER, PersistentDataType.STRING);
        String stampedItemId = pdc.get(KEY_ITEM_ID, PersistentDataType.STRING);
        // Both stamp fields must be non-blank. A pair that ProviderKey.of rejects is treated as no
        // stamp.
        if (stampedProvider != null && !stampedProvider.isBlank()
            && stampedItemId != null && !stampedItemId.isBlank()) {
          try {
            stampedAppearance = ProviderKey.of(stampedProvider, stampedItemId);
          } catch (IllegalArgumentException ignored) {
            stampedAppearance = null;
          }
        }

        String storedBehaviorId = pdc.get(KEY_BEHAVIOR_ID, PersistentDataType.STRING);
        if (storedBehaviorId != null && !storedBehaviorId.isBlank()) {
          behaviorId = ItemRef.normalizeBehaviorId(storedBehaviorId);
          signedClaim = isSignedBehavior(behaviorId);
        }
        instanceUuid = pdc.get(KEY_INSTANCE_UUID, PersistentDataType.STRING);
        signature = pdc.get(KEY_SIGNATURE, PersistentDataType.STRING);

        // Collect state variables prefixed with allium:state_
        Map<String, String> extractedState = extractStateMap(pdc);
        state.putAll(extractedState);
      }
    }

    // Enumerate every ready custom provider independently; divergent native identities are
    // ambiguous unless the Allium stamp is among them.
    Set<ProviderKey> nativeAppearances =
        new TreeSet<>(Comparator.comparing(ProviderKey::asString));
    for (ItemProviderAdapter provider : providers.values()) {
      String providerName = provider.providerName();
      // Built-in adapters are skipped, so an Allium stamp is never confirmed here and always
      // reaches the stamp-only branch below.
      if ("minecraft".equals(providerName) || NAMESPACE.equals(providerName)) continue;
      if (provider.status() != ProviderStatus.READY) continue;
      Optional<String> nativeId = provider.identifyItemId(stack);
      if (nativeId.isEmpty() || nativeId.get().isBlank()) continue;
      try {
        nativeAppearances.add(ProviderKey.of(providerName, nativeId.get()));
      } catch (IllegalArgumentException ignored) {
      }
    }
    ProviderKey detectedAppearance = null;
    // A stamp that one native provider confirms wins even when several disagree. Without such
    // confirmation, exactly one native answer is taken, and two or more return empty.
    if (stampedAppearance != null && nativeAppearances.contains(stampedAppearance)) {
      detectedAppearance = stampedAppearance;
      if (nativeAppearances.size() > 1) {
        warnDiagnosticOnce("Multiple native provider identities " + nativeAppearances
            + "; choosing API-confirmed Allium stamp '" + stampedAppearance
            + "'. Signature verification still applies.");
      }
    } else if (nativeAppearances.size() == 1) {
      detectedAppearance = nativeAppearances.iterator().next();
    } else if (nativeAppearances.size() > 1) {
      warnDiagnosticOnce("Ambiguous native provider identities " + nativeAppearances
          + " without an API-confirmed Allium stamp; refusing item/behavior matching. Metadata was preserved.");
      return Optional.empty();
    }
    ProviderKey originalStamp = stampedAppearance;
    ProviderKey appearance;
    if (detectedAppearance != null) {
      // On a mismatch, only a plain cached behavior follows the new appearance; signed or
      // privileged behaviors stay and face verification below.
      if (originalStamp != null && !originalStamp.equals(detectedAppearance)) {
        warnDiagnosticOnce("Identity mismatch on item stack: provider API reported '" + detectedAppearance
            + "' while Allium PDC stamp reported '" + originalStamp
            + "'; resolving appearance to authoritative provider API '" + detectedAppearance + "'.");
        // An unsigned, non-privileged behavior cache follows the provider-reported appearance.
        if (behaviorId != null && !isPrivilegedBehavior(behaviorId)
            && signature == null) {
          // May set the behavior to null when the detected appearance has no binding.
          behaviorId = appearanceToBehavior.get(detectedAppearance);
        }
      }
      appearance = detectedAppearance;
    } else if (originalStamp != null) {
      // Example: a stamp of minecraft:diamond on a stick resolves as plain minecraft:stick with no
      // behavior or state.
      if (originalStamp.isVanilla() && !originalStamp.equals(carrier)) {
        warnDiagnosticOnce("Identity mismatch on item stack: Allium PDC stamp reported '" + originalStamp
            + "' on carrier '" + carrier + "'; resolving as plain " + carrier + ".");
        return Optional.of(new ItemRef(1, carrier, null, stack.getAmount(), Map.of()));
      }
      // When the stamped provider is ready and authoritative but does not recognize the item,
      // the stamp is untrusted and must not feed verification.
      ItemProviderAdapter provider = providers.get(originalStamp.provider());
      // Only an authoritative, ready custom provider can veto its own stamp. While it is loading
      // or failed, the stamp stands as the appearance.
      if (!originalStamp.isVanilla()
          && !originalStamp.isAllium()
          && provider != null
          && provider.status() == ProviderStatus.READY
          && provider.hasAuthoritativeNativeIdCheck()) {
        warnDiagnosticOnce("Identity mismatch on item stack: Allium PDC stamp reported '"
            + originalStamp + "' but ready provider '" + originalStamp.provider()
            + "' did not recognize the stack; resolving as plain " + carrier + ".");
        return Optional.of(new ItemRef(1, carrier, null, stack.getAmount(), Map.of()));
      }
      appearance = originalStamp;
    } else {
      appearance = carrier;
    }
    // Non-vanilla appearances without a stored behavior fall back to their bound behavior.
    if (behaviorId == null && !appearance.isVanilla()) {
      behaviorId = appearanceToBehavior.get(appearance);
    }

    // Verification runs for any privileged behavior, any stored signed behavior or any stored
    // signature, so an unsigned privileged or signed claim fails as MISSING, and a signature with
    // no behavior also fails as MISSING.
    if (isPrivilegedBehavior(behaviorId) || signedClaim || signature != null) {
      ItemHmacSigner.VerificationOutcome outcome =
          behaviorId == null
              ? new ItemHmacSigner.VerificationOutcome(
                  ItemHmacSigner.VerificationStatus.MISSING, null)
              : hmacSigner.verifyDetailed(
                  appearance.provider(), appearance.id(), behaviorId, instanceUuid, state, signature);
      if (!outcome.isValid()) {
        if (outcome.status() == ItemHmacSigner.VerificationStatus.UNKNOWN_KEY_ID) {
          // Loud operator-visible warning; repeats suppressed (warnDiagnosticOnce).
          warnDiagnosticOnce("CRITICAL HMAC KEY MISMATCH: Item claiming behavior '"
              + behaviorId + "' on appearance '" + appearance + "' is signed with unknown key ID '"
              + outcome.keyId() + "' (active/retired key IDs: " + hmacSigner.keyIds() + ")."
              + " If you rotated keys or migrated servers, add 'retired="
              + outcome.keyId() + ":<hexSecret>' to plugins/Allium/.item-hmac-secret;"
              + " resolving as plain " + carrier);
        } else if (outcome.status() == ItemHmacSigner.VerificationStatus.UNSUPPORTED_VERSION) {
          warnDiagnosticOnce("Rejected legacy/unsupported item signature format for '"
              + behaviorId + "'. Preserve the item and keyring for explicit trusted migration;"
              + " automatic re-signing is disabled.");
        } else {
          String reason = outcome.status() == ItemHmacSigner.VerificationStatus.MISSING
              ? "missing signature" : "invalid/tampered signature or state";
          warnDiagnosticOnce("Rejected item claiming behavior '" + behaviorId
              + "' on appearance '" + appearance + "' (" + reason + "); resolving as plain " + carrier);
        }
        // Every failed verification drops behavior and state and reports schema 1 on the carrier
        // key, whatever the reason logged.
        return Optional.of(new ItemRef(1, carrier, null, stack.getAmount(), Map.of()));
      }
    }
    return Optional.of(new ItemRef(schemaVersion, appearance, behaviorId, stack.getAmount(), state));
  }

  /** Extracts only the pre-plugin custom discriminator needed for offline migration. */
  public LegacyItemMetadata readLegacyMetadata(@Nullable ItemStack stack) {
    // Air and null stacks, and stacks without a container, return the shared EMPTY value.
    if (stack == null || stack.getType() == Material.AIR || stack.getType().isAir()) {
      return LegacyItemMetadata.EMPTY;
    }
    ItemMeta meta = stack.getItemMeta();
    if (meta == null || meta.getPersistentDataContainer() == null) return LegacyItemMetadata.EMPTY;
    PersistentDataContainer pdc = meta.getPersistentDataContainer();
    String custom = pdc.get(KEY_LEGACY_CUSTOM_ITEM_ID, PersistentDataType.STRING);
    Optional<String> customItemId =
        custom == null || custom.isBlank() ? Optional.empty() : Optional.of(custom.trim());
    Map<String, String> cardState = new LinkedHashMap<>();
    // Example: "alliumcards:rarity" is stored as "rarity", while "allium:alliumcards_level" keeps
    // its full key "alliumcards_level". Only text values are collected.
    for (var key : pdc.getKeys()) {
      if (LEGACY_CARDS_NAMESPACE.equals(key.getNamespace())) {
        String value = pdc.get(key, PersistentDataType.STRING);
        if (value != null) cardState.put(key.getKey(), value);
      } else if (NAMESPACE.equals(key.getNamespace()) && key.getKey().startsWith(LEGACY_CARDS_NAMESPACE)) {
        String value = pdc.get(key, PersistentDataType.STRING);
        if (value != null) cardState.put(key.getKey(), value);
      }
    }
    // EMPTY is returned only when neither a discriminator nor any legacy card key was found.
    return customItemId.isEmpty() && cardState.isEmpty()
        ? LegacyItemMetadata.EMPTY
        : new LegacyItemMetadata(customItemId, cardState);
  }

  /** Identifies a Bukkit ItemStack as a behavior ID. */
  public Optional<String> identifyBehavior(@Nullable ItemStack stack) {
    // Only behaviors that survived verification are returned; rejected stacks yield empty.
    return identify(stack).flatMap(ItemRef::behaviorId);
  }

  /** Returns the instance UUID of the stack if stamped (for signed behaviors). */
  public Optional<String> instanceUuid(@Nullable ItemStack stack) {
    // Reads the raw stamp without verification, so a UUID can be returned for a stack identify
    // would reject.
    if (stack == null || stack.getType() == Material.AIR || stack.getType().isAir()) {
      return Optional.empty();
    }
    ItemMeta meta = stack.getItemMeta();
    if (meta == null) {
      return Optional.empty();
    }
    String uuid = meta.getPersistentDataContainer().get(KEY_INSTANCE_UUID, PersistentDataType.STRING);
    return uuid == null || uuid.isBlank() ? Optional.empty() : Optional.of(uuid);
  }

  /** Returns true if the given item stack has a behavior or a non-vanilla appearance. */
  public boolean isCustomItem(@Nullable ItemStack stack) {
    if (stack == null || stack.getType() == Material.AIR || stack.getType().isAir()) {
      return false;
    }
    // A rejected stack resolves to its vanilla carrier with no behavior, so it is not custom.
    return identify(stack).map(ref ->
        ref.behaviorId().isPresent() || !ref.appearance().isVanilla()
    ).orElse(false);
  }

  /**
   * Returns true if the item stack exactly matches the expected reference. It validates the
   * instance signature and requires each specified behavior/state key to have an identical value.
   */
  public boolean matches(@Nullable ItemStack stack, ItemRef expected) {
    // Builds on identify, so a stack that fails verification never matches a custom reference.
    Objects.requireNonNull(expected, "target");
    Optional<ItemRef> detected = identify(stack);
    if (detected.isEmpty()) return false;

    ItemRef found = detected.get();
    // Appearance must be equal exactly; behavior is compared only when the expected reference
    // names one.
    if (!found.appearance().equals(expected.appearance())) return false;
    if (expected.behaviorId().isPresent() && !expected.behaviorId().equals(found.behaviorId()))
      return false;

    // State is a subset check: expected {level=2} matches found {level=2, charge=5}, but a missing
    // or different level fails.
    for (Map.Entry<String, String> expectedState : expected.stateData().entrySet()) {
      String foundValue = found.stateData().get(expectedState.getKey());
      if (!Objects.equals(expectedState.getValue(), foundValue)) {
        return false;
      }
    }
    return true;
  }

  /** Returns true if the item stack belongs to the exact behavior, independent of visible appearance. */
  public boolean matchesBehavior(@Nullable ItemStack stack, String behaviorId) {
    String expected = ItemRef.normalizeBehaviorId(behaviorId);
    if (expected == null) return false;
    // Uses verified identity, so the stack's visible appearance is irrelevant as long as the
    // behavior matches.
    return identifyBehavior(stack).map(expected::equals).orElse(false);
  }

  /** Reads a single stored state value from an item stack. */
  public Optional<String> getState(@Nullable ItemStack stack, String key) {
    // Null stacks and null or blank keys give empty instead of throwing.
    if (stack == null || key == null || key.isBlank()) {
      return Optional.empty();
    }
    ItemMeta meta = stack.getItemMeta();
    if (meta == null || meta.getPersistentDataContainer() == null) {
      return Optional.empty();
    }
    // The key is trimmed and lowercased, so " Level" reads "allium:state_level". This reads the
    // raw tag as text without any signature check.
    NamespacedKey stateKey = new NamespacedKey(NAMESPACE, STATE_KEY_PREFIX + key.trim().toLowerCase(Locale.ROOT));
    return Optional.ofNullable(
        meta.getPersistentDataContainer().get(stateKey, PersistentDataType.STRING));
  }

  /** Sets a state value on an existing item. For signed behaviors this re-stamps the signature. */
  public void setState(ItemStack stack, String key, String value) {
    Objects.requireNonNull(key, "stateKey");
    Objects.requireNonNull(value, "value");
    // The boolean from updateState is discarded, so a refused write here gives the caller no
    // signal.
    updateState(stack, Map.of(key, value));
  }

  /** Atomically replaces one or more state values and refreshes any signature exactly once. */
  public boolean updateState(ItemStack stack, Map<String, String> updates) {
    Objects.requireNonNull(stack, "stack");
    Objects.requireNonNull(updates, "changes");
    // Normalize keys before signing; the namespace is case-sensitive.
    Map<String, String> normalized = new LinkedHashMap<>();
    for (Map.Entry<String, String> update : updates.entrySet()) {
      // Normalizing here means keys differing only in case or outer spaces collapse, and the later
      // entry in iteration order wins.
      String key = Objects.requireNonNull(update.getKey(), "stateKey").trim().toLowerCase(Locale.ROOT);
      if (key.isEmpty()) throw new IllegalArgumentException("stateKey must not be blank");
      normalized.put(key, Objects.requireNonNull(update.getValue(), "value for " + key));
    }
    // An empty update returns true without touching the stack or checking the fault point.
    if (normalized.isEmpty()) return true;
    // When the named fault point trips, the update fails before any meta is read or written.
    if (FaultInjection.trip("item.state-write")) return false;
    ItemMeta meta = stack.getItemMeta();
    if (meta == null) return false;
    PersistentDataContainer pdc = meta.getPersistentDataContainer();
    if (pdc == null) return false;
    // Uses the stored appearance, never provider identification, as the signing subject.
    ProviderKey appearance = storedAppearanceForStateEdit(pdc);

    // A stored behavior wins; without one, the stored appearance's binding supplies it, so a bound
    // unsigned item can still count as privileged.
    String behaviorId = ItemRef.normalizeBehaviorId(pdc.get(KEY_BEHAVIOR_ID, PersistentDataType.STRING));
    if (behaviorId == null && appearance != null) {
      behaviorId = appearanceToBehavior.get(appearance);
    }
    String storedSig = pdc.get(KEY_SIGNATURE, PersistentDataType.STRING);
    String newSig = null;

    // Any stored signature forces the re-sign path, even for behaviors no longer registered as
    // signed.
    if (isPrivilegedBehavior(behaviorId)
        || (storedSig != null)) {
      // Privileged or signed items are re-signed only when their current identity verifies.
      String iUuid = pdc.get(KEY_INSTANCE_UUID, PersistentDataType.STRING);
      // Re-signing needs a stored appearance, a behavior and an existing UUID; a missing one
      // refuses the whole update.
      if (appearance == null || behaviorId == null || iUuid == null || iUuid.isBlank()) {
        return false;
      }
      // identify returns the verified identity or the plain carrier, so disagreement here means
      // the current signature or identity did not verify and nothing is written.
      ItemRef current = identify(stack).orElse(null);
      if (current == null
          || !appearance.equals(current.appearance())
          || !Optional.of(behaviorId).equals(current.behaviorId())) {
        return false;
      }
      // The new signature covers the verified state plus the updates, the same map the stack holds
      // after the writes below.
      Map<String, String> signedState = new LinkedHashMap<>(current.stateData());
      signedState.putAll(normalized);
      newSig = hmacSigner.sign(
          current.appearance().provider(), current.appearance().id(), behaviorId, iUuid, signedState);
    }
    for (Map.Entry<String, String> update : normalized.entrySet()) {
      pdc.set(new NamespacedKey(NAMESPACE, STATE_KEY_PREFIX + update.getKey()),
          PersistentDataType.STRING, update.getValue());
    }
    if (newSig != null) {
      pdc.set(KEY_SIGNATURE, PersistentDataType.STRING, newSig);
    }
    // Model selection reads the updated container, so a state change can switch model data in the
    // same write.
    applyModelSelection(stack.getType(), meta, appearance, behaviorId, extractStateMap(pdc));
    stack.setItemMeta(meta);
    return true;
  }

  /** Returns the already-stored appearance without contacting native provider storage. */
  private static @Nullable ProviderKey storedAppearanceForStateEdit(
      PersistentDataContainer container) {
    // Reads only the two stamp keys; a missing, blank or invalid pair yields null, and callers
    // then skip signing or model work.
    String provider = container.get(KEY_PROVIDER, PersistentDataType.STRING);
    String itemId = container.get(KEY_ITEM_ID, PersistentDataType.STRING);
    if (provider == null || provider.isBlank() || itemId == null || itemId.isBlank()) return null;
    try {
      return ProviderKey.of(provider, itemId);
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }

  /**
   * Replaces the behavior and state of a stack with a freshly signed identity, keeping any
   * existing instance UUID. The appearance is the first ready provider's identity, else the
   * vanilla carrier.
   */
  public boolean bindSignedBehavior(
      ItemStack stack,
      String behaviorId,
      Map<String, String> initialState) {
    // Appearance comes from the first ready custom provider in the map's iteration order that
    // recognises the stack, else the vanilla carrier. The existing UUID is kept and state is
    // replaced.
    Objects.requireNonNull(stack, "stack");
    String normalizedBehavior = ItemRef.normalizeBehaviorId(behaviorId);
    if (normalizedBehavior == null || stack.getType() == Material.AIR || stack.getType().isAir()) {
      return false;
    }
    ItemMeta meta = stack.getItemMeta();
    if (meta == null) {
      return false;
    }
    PersistentDataContainer pdc = meta.getPersistentDataContainer();
    if (pdc == null) return false;
    String existingInstance = pdc.get(KEY_INSTANCE_UUID, PersistentDataType.STRING);

    ProviderKey appearance = ProviderKey.minecraft(stack.getType().name().toLowerCase(Locale.ROOT));
    for (ItemProviderAdapter provider : providers.values()) {
      String providerName = provider.providerName();
      if ("minecraft".equals(providerName) || NAMESPACE.equals(providerName)) continue;
      if (provider.status() != ProviderStatus.READY) continue;
      Optional<String> nativeId = provider.identifyItemId(stack);
      if (nativeId.isEmpty() || nativeId.get().isBlank()) continue;
      try {
        appearance = ProviderKey.of(providerName, nativeId.get());
        break;
      } catch (IllegalArgumentException ignored) {
      }
    }

    // Keys are copied before removal so the container is not modified while its own key set is
    // iterated.
    for (NamespacedKey key : new ArrayList<>(pdc.getKeys())) {
      if (NAMESPACE.equals(key.getNamespace()) && key.getKey().startsWith(STATE_KEY_PREFIX)) {
        pdc.remove(key);
      }
    }
    // The cleared meta is written back before stamping, because stampMetadata reads the meta from
    // the stack again.
    stack.setItemMeta(meta);

    Map<String, String> signedState = new LinkedHashMap<>();
    if (initialState != null) {
      // Null or blank keys and null values are dropped. Surviving keys are trimmed and lowercased,
      // while definition defaults are not merged.
      initialState.forEach((key, value) -> {
        if (key == null || key.isBlank() || value == null) return;
        signedState.put(key.trim().toLowerCase(Locale.ROOT), value);
      });
    }
    // forceSign stamps a UUID and signature even when the behavior is not registered as signed.
    stampMetadata(
        stack, 1, appearance, normalizedBehavior, signedState, existingInstance, true);
    return true;
  }

  /**
   * Removes Allium behavior identity, signature and state from a stack.
   */
  public boolean clearSignedBehavior(ItemStack stack) {
    // Returns true only if a behavior, signature or state key existed. Removing just schema or
    // appearance stamps still reports false.
    if (stack == null || stack.getType() == Material.AIR || stack.getType().isAir()) return false;
    ItemMeta meta = stack.getItemMeta();
    if (meta == null || meta.getPersistentDataContainer() == null) return false;
    PersistentDataContainer pdc = meta.getPersistentDataContainer();
    boolean cleared = pdc.has(KEY_BEHAVIOR_ID, PersistentDataType.STRING)
        || pdc.has(KEY_SIGNATURE, PersistentDataType.STRING);
    // Appearance stamps go too, so identify afterwards relies only on native providers or the
    // carrier.
    pdc.remove(KEY_SCHEMA_VERSION);
    pdc.remove(KEY_PROVIDER);
    pdc.remove(KEY_ITEM_ID);
    pdc.remove(KEY_BEHAVIOR_ID);
    pdc.remove(KEY_INSTANCE_UUID);
    pdc.remove(KEY_SIGNATURE);
    // Copies the key set before removing, for the same reason as in bindSignedBehavior.
    for (NamespacedKey key : new ArrayList<>(pdc.getKeys())) {
      if (NAMESPACE.equals(key.getNamespace()) && key.getKey().startsWith(STATE_KEY_PREFIX)) {
        pdc.remove(key);
        cleared = true;
      }
    }
    stack.setItemMeta(meta);
    return cleared;
  }

  // ══════════════════════════════════════════════════════
  //  Stack Lifecycle
  // ══════════════════════════════════════════════════════

  /**
   * Safely clones an existing stack, scaling it to the requested quantity while preserving
   * all metadata, instance UUID, state map, and signature.
   *
   * @param sourceStack the source item stack to clone
   * @param newAmount target quantity (must be >= 1)
   * @return a cloned and scaled item stack
   */
  public ItemStack cloneItem(ItemStack sourceStack, int newAmount) {
    Objects.requireNonNull(sourceStack, "stack");
    // Zero and negative amounts throw; no upper bound is checked against the material's stack
    // size.
    if (newAmount < 1) {
      throw new IllegalArgumentException("newAmount must be >= 1");
    }
    // Amount is the only change, so instance UUID and signature are duplicated onto the new amount
    // as-is.
    ItemStack clone = sourceStack.clone();
    clone.setAmount(newAmount);
    return clone;
  }

  // ══════════════════════════════════════════════════════
  //  Safe Appearance Refresh
  // ══════════════════════════════════════════════════════

  /**
   * Safely refreshes the appearance of a verified Allium item to a new appearance
   * while retaining its internal state and verified behavior/signing.
   *
   * @param item active existing verified stack
   * @param targetAppearance new appearance key to apply
   * @return resolution result
   */
  public ResolutionResult swapOrRefreshAppearance(ItemStack item, ProviderKey targetAppearance) {
    Objects.requireNonNull(item, "existingStack");
    Objects.requireNonNull(targetAppearance, "newAppearance");

    // identify returns empty only for null or air, so that is the only case this throws for.
    ItemRef ref = identify(item).orElseThrow(() -> new IllegalArgumentException("Cannot refresh empty or AIR stack"));

    String existingInstanceUuid = null;
    String existingSignature = null;
    boolean hasBehaviorTag = false;
    ItemMeta meta = item.getItemMeta();
    if (meta != null && meta.getPersistentDataContainer() != null) {
      PersistentDataContainer pdc = meta.getPersistentDataContainer();
      existingInstanceUuid = pdc.get(KEY_INSTANCE_UUID, PersistentDataType.STRING);
      existingSignature = pdc.get(KEY_SIGNATURE, PersistentDataType.STRING);
      hasBehaviorTag = pdc.has(KEY_BEHAVIOR_ID, PersistentDataType.STRING);
    }

    // A signed identity must verify before its discriminator can influence a new appearance.
    if (existingSignature != null || hasBehaviorTag) {
      if (ref.behaviorId().isEmpty()) {
        // Unbound signed-looking identity: reject as a potential forgery.
        return ResolutionResult.rejected(targetAppearance,
            "Refusing to refresh a stack whose Allium identity failed verification");
      }
    }

    // Resolve behavior for the new target. Privileged behaviors may not be
    // attached through an appearance refresh; only a verified identity may preserve one.
    String behaviorId =
        ref.behaviorId().orElseGet(
            () -> ref.appearance().isVanilla() ? null : appearanceToBehavior.get(targetAppearance));
    // Only a behavior obtained from the target's binding can be privileged here; a verified
    // privileged behavior passes.
    if (ref.behaviorId().isEmpty() && isPrivilegedBehavior(behaviorId)) {
      return ResolutionResult.rejected(targetAppearance,
          "Refusing to attach privileged behavior '" + behaviorId
              + "' through an appearance refresh");
    }

    // A signed source that failed verification was already rejected above,
    // so only trusted state may re-seal the target.
    boolean forceSign = existingSignature != null && ref.behaviorId().isPresent();
    // Creates a new stack; the source item is left unchanged. The existing UUID is preserved and
    // binding lookup is disabled because the behavior is already decided.
    return createInternal(
        new ItemRef(ref.schemaVersion(), targetAppearance, behaviorId, item.getAmount(), ref.stateData()),
        existingInstanceUuid,
        false,
        forceSign);
  }

  // ══════════════════════════════════════════════════════
  //  Internal Helpers
  // ══════════════════════════════════════════════════════

  /** Extracts all state keys from the PDC into a map. */
  private Map<String, String> extractStateMap(PersistentDataContainer pdc) {
    // Only Allium-namespace keys starting with "state_" and a non-empty remainder are read, so
    // "allium:state_level" becomes "level" and "allium:state_" is skipped.
    Map<String, String> map = new LinkedHashMap<>();
    for (NamespacedKey key : pdc.getKeys()) {
      if (!NAMESPACE.equals(key.getNamespace())) continue;
      if (!key.getKey().startsWith(STATE_KEY_PREFIX)) continue;
      String stateKey = key.getKey().substring(STATE_KEY_PREFIX.length());
      if (stateKey.isEmpty()) continue;
      // Presence-aware read (a BYTE-stored flag must not be dropped); a non-text type
      // is reported at most once per distinct message.
      if (!pdc.has(key, PersistentDataType.STRING)) {
        warnDiagnosticOnce("Item state tag " + key
            + " is not text; something outside Allium rewrote this item's data. It is read as"
            + " text and its signature still decides trust.");
      }
      String value = stateValue(pdc, key);
      // Types stateValue cannot convert are omitted from the map rather than stored as null.
      if (value != null) map.put(stateKey, value);
    }
    return map;
  }

  /**
   * Presence-aware read of a stored state as text. Bukkit's blind {@code pdc.get(key,
   * STRING)} drops any non-STRING stored type, so an external tag of another type would
   * silently read back as absent. BYTE, INTEGER and LONG values convert; other types
   * read as absent.
   */
  static @Nullable String stateValue(PersistentDataContainer pdc, NamespacedKey key) {
    // Types are probed in a fixed order. Example: BYTE 0 gives "false", 1 gives "true", 7 gives
    // "7", and INTEGER 42 gives "42".
    if (pdc.has(key, PersistentDataType.STRING)) {
      return pdc.get(key, PersistentDataType.STRING);
    }
    if (pdc.has(key, PersistentDataType.BYTE)) {
      Byte value = pdc.get(key, PersistentDataType.BYTE);
      return value == null ? null
          : value == 0 ? "false" : value == 1 ? "true" : Byte.toString(value);
    }
    if (pdc.has(key, PersistentDataType.INTEGER)) {
      Integer value = pdc.get(key, PersistentDataType.INTEGER);
      return value == null ? null : Integer.toString(value);
    }
    if (pdc.has(key, PersistentDataType.LONG)) {
      Long value = pdc.get(key, PersistentDataType.LONG);
      return value == null ? null : Long.toString(value);
    }
    return null;
  }

  /** Injects all PDC stamps into the item stack's meta. */
  private boolean stampMetadata(
      ItemStack stack,
      int schemaVersion,
      ProviderKey appearance,
      @Nullable String behaviorId,
      Map<String, String> state,
      @Nullable String preservedInstanceUuid,
      boolean forceSign) {
    // A vanilla appearance with no behavior and no state stays unstamped and counts as success, so
    // plain items gain no Allium keys.
    if (appearance.isVanilla() && behaviorId == null && state.isEmpty()) {
      return true;
    }
    ItemMeta meta = stack.getItemMeta();
    if (meta == null) return false;
    PersistentDataContainer pdc = meta.getPersistentDataContainer();
    if (pdc != null) {
      pdc.set(KEY_SCHEMA_VERSION, PersistentDataType.INTEGER, schemaVersion);
      // Appearance keys are written for non-vanilla items, or for vanilla carriers that hold a
      // behavior, so identify can rebuild the signing subject.
      if (!appearance.isVanilla() || behaviorId != null) {
        pdc.set(KEY_PROVIDER, PersistentDataType.STRING, appearance.provider());
        pdc.set(KEY_ITEM_ID, PersistentDataType.STRING, appearance.id());
      }

      // Stamp state variables
      for (Map.Entry<String, String> e : state.entrySet()) {
        NamespacedKey stateKey = new NamespacedKey(NAMESPACE, STATE_KEY_PREFIX + e.getKey());
        pdc.set(stateKey, PersistentDataType.STRING, e.getValue());
      }

      // Behavior and instance metadata
      if (behaviorId != null && !behaviorId.isBlank()) {
        pdc.set(KEY_BEHAVIOR_ID, PersistentDataType.STRING, behaviorId);

        // UUIDs and HMAC signatures are stamped on signed, privileged or force-signed items
        if (isSignedBehavior(behaviorId) || forceSign) {
          // A preserved non-blank UUID is reused, so swaps and rebinds keep the instance identity.
          String uuid = preservedInstanceUuid;
          if (uuid == null || uuid.isBlank()) {
            // Stackable signed behaviors use a deterministic behavior-bound nonce so their
            // stacks remain mergeable.
            uuid = stackableSignedBehaviors.contains(behaviorId)
                ? UUID.nameUUIDFromBytes(behaviorId.getBytes(StandardCharsets.UTF_8)).toString()
                : UUID.randomUUID().toString();
          }
          // The signature covers appearance, behavior, UUID and the passed state, the same fields
          // identify hands to verifyDetailed.
          String sig = hmacSigner.sign(appearance.provider(), appearance.id(), behaviorId, uuid, state);
          pdc.set(KEY_INSTANCE_UUID, PersistentDataType.STRING, uuid);
          pdc.set(KEY_SIGNATURE, PersistentDataType.STRING, sig);
        }
      }
    }

    // Runs on the new state before writing, so the stamped model data matches the stamped state;
    // its result is ignored here.
    applyModelSelection(stack.getType(), meta, appearance, behaviorId, state);
    return stack.setItemMeta(meta);
  }

  // ══════════════════════════════════════════════════════
  //  Built-in Providers
  // ══════════════════════════════════════════════════════

  /** Vanilla Minecraft item provider. */
  private final class VanillaItemProviderAdapter implements ItemProviderAdapter {

    @Override
    public String providerName() {
      return "minecraft";
    }

    @Override
    public ProviderStatus status() {
      return ProviderStatus.READY;
    }

    @Override
    public ResolutionResult createItem(String materialName) {
      // Names containing ":" are rejected, so "stone" resolves and "minecraft:stone" does not; air
      // materials are rejected too.
      ProviderKey key = ProviderKey.minecraft(materialName);
      Material material = resolveVanillaMaterial(materialName);
      if (material == null || material == Material.AIR || material.isAir()) {
        return ResolutionResult.unknownId(
            key, "Unknown or disallowed vanilla material: '" + materialName + "'");
      }
      return ResolutionResult.resolved(key, itemStackFactory.apply(material));
    }

    @Override
    public Optional<String> identifyItemId(ItemStack stack) {
      if (stack == null || stack.getType() == Material.AIR || stack.getType().isAir()) {
        return Optional.empty();
      }
      // Returns the lowercase material name, but identify skips this adapter by name.
      return Optional.of(stack.getType().name().toLowerCase(Locale.ROOT));
    }

    /** Validates that the material name exists as a vanilla Material. */
    private @Nullable Material resolveVanillaMaterial(String name) {
      // Rejects null, blank and namespaced names before the enum lookup; unknown names surface as
      // IllegalArgumentException and become null.
      if (name == null || name.isBlank() || name.contains(":")) {
        return null;
      }
      try {
        return Material.valueOf(name.trim().toUpperCase(Locale.ROOT));
      } catch (IllegalArgumentException e) {
        return null;
      }
    }
  }

  /** Allium-exclusive item registry adapter. */
  private final class BuiltInAlliumProviderAdapter implements ItemProviderAdapter {

    @Override
    public String providerName() {
      return NAMESPACE;
    }

    @Override
    public ProviderStatus status() {
      return ProviderStatus.READY;
    }

    @Override
    public ResolutionResult createItem(String itemId) {
      ProviderKey key = ProviderKey.allium(itemId);
      // The id is trimmed and lowercased for lookup, while the ProviderKey is built from the raw
      // id.
      AlliumItemDefinition def = alliumDefinitions.get(itemId.trim().toLowerCase(Locale.ROOT));
      if (def == null) {
        return ResolutionResult.unknownId(key, "Unknown Allium item: '" + key + "'");
      }

      // Builds display properties only; the Allium PDC stamps are added afterwards by
      // stampMetadata in createInternal.
      ItemStack stack = itemStackFactory.apply(def.carrierMaterial());
      ItemMeta meta = stack.getItemMeta();
      if (meta != null) {
        // Apply rendering properties
        if (def.customModelData() != null) {
          meta.setCustomModelData(def.customModelData());
        }
        // Display name: auto-translate MiniMessage (<green>) and legacy
        // ampersand (&a) color codes to Bukkit §-codes so plugin authors can use either format.
        // Already-§-coded strings are passed through unchanged.
        if (def.displayName() != null) {
          String name = def.displayName();
          // Text is converted only if it has "&" or "<" and no "§": "&aHi" is converted, while
          // "§aHi <3" is kept as-is.
          if (name.contains("&") || name.contains("<")) {
            if (!name.contains("§")) {
              name = TextFormatter.toLegacy(name);
            }
          }
          meta.setDisplayName(name);
        }
        // Lore: same auto-translation as displayName.
        if (!def.lore().isEmpty()) {
          List<String> converted = new ArrayList<>(def.lore().size());
          for (String line : def.lore()) {
            if ((line.contains("&") || line.contains("<")) && !line.contains("§")) {
              converted.add(TextFormatter.toLegacy(line));
            } else {
              converted.add(line);
            }
          }
          meta.setLore(converted);
        }

        // Apply enchantments (for glow effects etc.)
        if (!def.enchantments().isEmpty()) {
          // The unsafe-level flag lets definition levels above vanilla limits apply; enchantments
          // that cannot be resolved are skipped.
          for (var entry : def.enchantments().entrySet()) {
            try {
              EnchantmentAdapter.find(entry.getKey()).ifPresent(enchantment ->
                  meta.addEnchant(enchantment, entry.getValue(), true)
              );
            } catch (RuntimeException | LinkageError ignored) {
              // Enchantment adaptation is best-effort; unsupported enchantments are ignored.
            }
          }
        }
        // Unbreakable
        if (def.unbreakable()) {
          meta.setUnbreakable(true);
        }
        // Item flags (hide tooltip attributes)
        if (!def.hideFlags().isEmpty()) {
          for (String flag : def.hideFlags()) {
            // "all" adds every ItemFlag; other names are trimmed and uppercased, and unknown names
            // are ignored.
            if ("all".equalsIgnoreCase(flag)) {
              meta.addItemFlags(ItemFlag.values());
            } else {
              try {
                meta.addItemFlags(ItemFlag.valueOf(flag.trim().toUpperCase(Locale.ROOT)));
              } catch (IllegalArgumentException ignored) {
              }
            }
          }
        }

        // The meta is written back only if the stack had meta; otherwise the plain carrier is
        // returned.
        stack.setItemMeta(meta);
      }

      return ResolutionResult.resolved(key, stack);
    }

    @Override
    public Optional<String> identifyItemId(ItemStack stack) {
      // Reads only the stamp, and only for the Allium provider name; identify skips this adapter,
      // so this serves direct callers.
      if (stack == null || stack.getItemMeta() == null || stack.getItemMeta().getPersistentDataContainer() == null) {
        return Optional.empty();
      }
      PersistentDataContainer pdc = stack.getItemMeta().getPersistentDataContainer();
      if (!NAMESPACE.equals(pdc.get(KEY_PROVIDER, PersistentDataType.STRING))) return Optional.empty();
      return Optional.ofNullable(pdc.get(KEY_ITEM_ID, PersistentDataType.STRING));
    }
  }

  // ══════════════════════════════════════════════════════
  //  Diagnostics
  // ══════════════════════════════════════════════════════

  /**
   * Loud-but-bounded operator warning. Each distinct message is logged at most once until
   * {@link #resetDiagnosticsOnReload()}; repeats must not spam the console.
   */
  private void warnDiagnosticOnce(String message) {
    // Set.add returns true only for the first insertion, and the concurrent set makes that atomic,
    // so simultaneous callers log a message at most once.
    if (warnedDiagnostics.add(message)) diagnosticLogger.accept(message);
  }
}
