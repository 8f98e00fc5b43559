/*
 * Turns PowerToolParameters into ordered maps and back, for two stores: a compact JSON string kept
 * on the item, and full definition documents. Both encoders share writeParameters, which emits
 * only the sections and keys that differ from what it treats as defaults, so an unchanged tool
 * yields a short document. Decoding goes through PowerToolBehaviorType.parseParameters with a
 * ConfigReader, and all errors that reader collects are raised together as one
 * IllegalArgumentException. The use-permission key travels with the parameters in inline JSON and
 * is split off again before parsing.
 */
package codes.castled.allium.tool.powertool;

import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.pack.Json;
import codes.castled.allium.tool.definition.BuiltInItemSpec;
import codes.castled.allium.tool.definition.ConfigReader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Encodes and decodes parameter maps for both persistence surfaces: inline state stored on the
 * item and {@code .yml} definition documents.
 */
public final class PowerToolCodec {

  private PowerToolCodec() {
  }

  // --- inline state ---

  /** Serialises parameters (and any use-permission lock) to the canonical inline JSON document. */
  public static String encodeInlineJson(PowerToolParameters parameters, @Nullable String usePermission) {
    // Parameters go in first and the permission last; LinkedHashMap keeps that key order in the
    // written JSON. A null or blank permission leaves the key out entirely.
    Map<String, Object> document = new LinkedHashMap<>();
    writeParameters(document, parameters);
    if (usePermission != null && !usePermission.isBlank()) {
      document.put("use-permission", usePermission.trim());
    }
    return Json.write(document);
  }

  /**
   * Result of decodeInlineJson; usePermission is null unless the document held a non-blank string
   * under use-permission, which is stored trimmed.
   */
  public record DecodedInline(PowerToolParameters parameters, @Nullable String usePermission) {

    @Nullable
    public String usePermission() {
      return usePermission;
    }
  }

  /** Parses an inline JSON document. Reuses the behavior's validating reader for parameters. */
  @SuppressWarnings("unchecked")
  public static DecodedInline decodeInlineJson(String json) {
    Map<String, Object> document = Json.parseObject(json);
    String usePermission = null;
    Object permissionValue = document.get("use-permission");
    // A non-string value, such as a number, is ignored rather than rejected.
    if (permissionValue instanceof String permission && !permission.isBlank()) {
      usePermission = permission.trim();
    }
    // The permission is removed from a copy so the parameter reader sees only parameter keys; the
    // parsed document itself is left untouched.
    Map<String, Object> parameterDocument = new LinkedHashMap<>(document);
    parameterDocument.remove("use-permission");
    ConfigReader reader = ConfigReader.of(parameterDocument);
    PowerToolParameters parameters = PowerToolBehaviorType.parseParameters(reader);
    // Errors are checked after parsing so every problem in the document is reported at once,
    // joined with semicolons.
    if (reader.hasErrors()) {
      throw new IllegalArgumentException("Invalid inline powertool state: " + String.join("; ", reader.errors()));
    }
    return new DecodedInline(parameters, usePermission);
  }

  // --- .yml definition documents ---

  /** Builds a complete definition document (all sections) from the given parameters. */
  public static Map<String, Object> toDefinitionDocument(String id, String name, @Nullable BuiltInItemSpec baseItem,
                                                         ProviderKey defaultAppearance, PowerToolParameters parameters,
                                                         @Nullable String usePermission, @Nullable String bypassPermission) {
    // Sections are inserted in a fixed order (schema, identity, item, appearance, parameters,
    // permissions, messages) so written files read the same every time; for id wand the document
    // gets id allium:wand.
    Map<String, Object> document = new LinkedHashMap<>();
    document.put("schema", 1);
    document.put("id", "allium:" + id);
    document.put("name", name);
    document.put("behavior", "allium:powertool");
    document.put("enabled", true);
    // With no base item the item section is omitted; inside it only the material is always
    // written, and the other fields appear only when set or non-empty.
    if (baseItem != null) {
      Map<String, Object> item = new LinkedHashMap<>();
      item.put("material", baseItem.material());
      if (baseItem.name() != null && !baseItem.name().isEmpty()) {
        item.put("name", baseItem.name());
      }
      if (!baseItem.lore().isEmpty()) {
        item.put("lore", new ArrayList<>(baseItem.lore()));
      }
      if (baseItem.customModelData() != null) {
        item.put("custom-model-data", baseItem.customModelData());
      }
      if (!baseItem.enchantments().isEmpty()) {
        item.put("enchantments", new LinkedHashMap<>(baseItem.enchantments()));
      }
      if (baseItem.unbreakable()) {
        item.put("unbreakable", true);
      }
      if (!baseItem.hideFlags().isEmpty()) {
        item.put("hide-flags", new ArrayList<>(baseItem.hideFlags()));
      }
      document.put("item", item);
    }
    Map<String, Object> appearance = new LinkedHashMap<>();
    appearance.put("default", defaultAppearance.asString());
    appearance.put("aliases", List.of());
    document.put("appearance", appearance);
    writeParameters(document, parameters);
    Map<String, Object> permissions = new LinkedHashMap<>();
    // Blank or missing permissions fall back to names derived from the id, e.g. id wand gives
    // allium.tool.wand.use and allium.tool.wand.bypass.
    permissions.put("use", usePermission == null || usePermission.isBlank()
      ? "allium.tool." + id + ".use" : usePermission);
    permissions.put("bypass", bypassPermission == null || bypassPermission.isBlank()
      ? "allium.tool." + id + ".bypass" : bypassPermission);
    document.put("permissions", permissions);
    document.put("messages", Map.of());
    return document;
  }

  /**
   * Writes the uses, timing and bindings sections into the given document, omitting each one when
   * it would carry only default values. Both encoders call it, so inline state and definition
   * files describe parameters with the same keys.
   */
  private static void writeParameters(Map<String, Object> document, PowerToolParameters parameters) {
    PowerToolUses uses = parameters.uses();
    // An unlimited tool that neither consumes on empty nor recharges gets no uses section; once
    // any of those holds, max, consume-on-empty, recharge-seconds and require-single-item are all
    // written, while bypassable appears only when false.
    if (uses.isLimited() || uses.consumeOnEmpty() || uses.rechargeSeconds() > 0) {
      Map<String, Object> usesDocument = new LinkedHashMap<>();
      usesDocument.put("max", uses.max());
      usesDocument.put("consume-on-empty", uses.consumeOnEmpty());
      usesDocument.put("recharge-seconds", uses.rechargeSeconds());
      usesDocument.put("require-single-item", uses.requireSingleItem());
      if (!uses.bypassable()) {
        usesDocument.put("bypassable", false);
      }
      document.put("uses", usesDocument);
    }
    // The timing section exists only when the guard differs from DEFAULT_CLICK_GUARD_MILLIS; with
    // the 100 ms default nothing is written.
    if (parameters.clickGuardMillis() != PowerToolParameters.DEFAULT_CLICK_GUARD_MILLIS) {
      Map<String, Object> timing = new LinkedHashMap<>();
      timing.put("click-guard-millis", parameters.clickGuardMillis());
      document.put("timing", timing);
    }
    Map<String, Object> bindingsDocument = new LinkedHashMap<>();
    for (Map.Entry<PowerToolTrigger, PowerToolBinding> entry : parameters.bindings().entrySet()) {
      PowerToolBinding binding = entry.getValue();
      // Bindings with no actions are skipped, matching the PowerToolParameters constructor, which
      // drops them too.
      if (binding.actions().isEmpty()) {
        continue;
      }
      Map<String, Object> bindingDocument = new LinkedHashMap<>();
      if (binding.hasPermission()) {
        bindingDocument.put("require-permission", binding.requirePermission());
      }
      // cancel-interaction is always written, while hand and sneak are written only when they are
      // not main and any.
      bindingDocument.put("cancel-interaction", binding.cancelInteraction());
      if (!"main".equals(binding.hand())) {
        bindingDocument.put("hand", binding.hand());
      }
      if (!"any".equals(binding.sneak())) {
        bindingDocument.put("sneak", binding.sneak());
      }
      if (!binding.worlds().isEmpty()) {
        bindingDocument.put("worlds", new ArrayList<>(binding.worlds()));
      }
      if (!binding.fishing().isEmpty()) {
        bindingDocument.put("fishing", new ArrayList<>(binding.fishing()));
      }
      // Cooldown scope and id are written only alongside a cooldown, but cooldown-message sits
      // outside this check and is kept even without one. Durations use the compact
      // PowerToolDurations form, e.g. 90000 ms becomes 1m30s.
      if (binding.hasCooldown()) {
        bindingDocument.put("cooldown", PowerToolDurations.formatMillis(binding.cooldownMillis()));
        if (binding.cooldownScope() != PowerToolCooldownScope.PLAYER) {
          bindingDocument.put("cooldown-scope", binding.cooldownScope().id());
        }
        if (binding.cooldownId() != null) {
          bindingDocument.put("cooldown-id", binding.cooldownId());
        }
      }
      if (binding.cooldownMessage() != null) {
        bindingDocument.put("cooldown-message", binding.cooldownMessage());
      }
      if (binding.visualCooldown()) {
        bindingDocument.put("visual-cooldown", true);
      }
      if (!binding.consumeUse()) {
        bindingDocument.put("consume-use", false);
      }
      List<Map<String, Object>> actions = new ArrayList<>();
      for (PowerToolAction action : binding.actions()) {
        Map<String, Object> actionDocument = new LinkedHashMap<>();
        actionDocument.put("type", action.type());
        if (action.value() != null && !action.value().isEmpty()) {
          actionDocument.put("value", action.value());
        }
        // An action whose type is console needs no as key; any other type running as console gets
        // as: console.
        if (action.isConsoleExecution() && !"console".equals(action.type())) {
          actionDocument.put("as", "console");
        }
        if (action.hasCooldown()) {
          actionDocument.put("cooldown", PowerToolDurations.formatMillis(action.cooldownMillis()));
          if (action.cooldownScope() != PowerToolCooldownScope.PLAYER) {
            actionDocument.put("cooldown-scope", action.cooldownScope().id());
          }
          if (action.cooldownId() != null) {
            actionDocument.put("cooldown-id", action.cooldownId());
          }
        }
        // Delays are held in ticks and written as seconds when divisible by 20, e.g. 40 ticks as
        // 2s and 30 ticks as 30t.
        if (action.hasDelay()) {
          actionDocument.put("delay", PowerToolDurations.formatTicks(action.delayTicks()));
        }
        if (action.hasPermission()) {
          actionDocument.put("require-permission", action.requirePermission());
        }
        if (action.required()) {
          actionDocument.put("required", true);
        }
        if (!action.params().isEmpty()) {
          actionDocument.put("params", new LinkedHashMap<>(action.params()));
        }
        actions.add(actionDocument);
      }
      bindingDocument.put("actions", actions);
      bindingsDocument.put(entry.getKey().id(), bindingDocument);
    }
    // No bindings section is written when every binding was skipped.
    if (!bindingsDocument.isEmpty()) {
      document.put("bindings", bindingsDocument);
    }
  }
}
