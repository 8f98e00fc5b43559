/*
 * Converts a player's gzip-compressed NBT save data to and from Bukkit ItemStack arrays, either as
 * the 41-slot player inventory view or as the 27-slot ender chest. All access to server internals
 * goes through reflection. The constructor picks one of two Backend implementations once, by
 * probing for TagValueOutput, and every read and write passes the server's current data version to
 * it. Both backends parse the bytes, reject data newer than the server and upgrade older data.
 * They then move items through a real server container wrapped in a CraftInventory, so Bukkit's
 * slot indexing applies. Writes start from an existing base blob and replace only one item list,
 * and selfTest runs that full cycle on a synthetic file.
 */
package codes.castled.allium.moderation;

import codes.castled.allium.mail.PlayerDataReceiptProof;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Objects;
import java.util.Optional;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class CraftBukkitPlayerDataCodec implements PlayerDataCodec {

    private final Server server;
    /**
     * Resolved once in the constructor, so a missing class or method on an unsupported server
     * surfaces as an IllegalStateException when the codec is built, not on the first read or
     * write.
     */
    private final Backend backend;

    public CraftBukkitPlayerDataCodec(Server server) {
        this.server = Objects.requireNonNull(server, "server");
        // The server reference must be set first; resolveBackend reads its class and, in both
        // backends, calls into it to reach the underlying server object.
        this.backend = resolveBackend(server);
    }

    @Override
    public int currentDataVersion() {
        // Read on every call rather than cached, so read, write and selfTest all use the value the
        // server reports at that moment.
        return server.getUnsafe().getDataVersion();
    }

    @Override
    public LoadedData read(byte[] compressedNbt, InspectionLayout.InspectionType type) throws IOException {
        Objects.requireNonNull(compressedNbt, "compressedNbt");
        Objects.requireNonNull(type, "type");
        // The server version is passed as the ceiling for upgrades; the LoadedData version is
        // whatever DataVersion the compound holds after upgrading, which can still be 0 for data
        // that had none.
        return backend.read(compressedNbt, type, currentDataVersion());
    }

    @Override
    public byte[] write(byte[] baseCompressedNbt, InspectionLayout.InspectionType type, ItemStack[] playerSlots) throws IOException {
        Objects.requireNonNull(baseCompressedNbt, "baseCompressedNbt");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(playerSlots, "playerSlots");
        // The base blob supplies every entry the write does not touch; only the list for the
        // chosen type is replaced.
        return backend.write(baseCompressedNbt, type, playerSlots, currentDataVersion());
    }

    @Override
    public void selfTest() throws IOException {
        int dataVersion = currentDataVersion();
        // Both backends treat a DataVersion of 0 as absent and skip upgrading, so a non-positive
        // server version would make the round trip meaningless.
        if (dataVersion <= 0) {
            throw new IOException("Invalid server DataVersion during codec self-test: " + dataVersion);
        }

        // The base holds only DataVersion and one BukkitValues entry, with no Inventory or
        // EnderItems list, so each write has to create its list from nothing.
        byte[] base = buildSyntheticPlayerDat(
                dataVersion,
                "allium:codec_selftest",
                "roundtrip-v1"
        );

        // Items sit at index 0 and at the last two positions of the 41-slot view, and slot 1 stays
        // empty, so the read-back checks both ends of the layout and that an empty slot stays
        // empty.
        ItemStack[] invsee = new ItemStack[41];
        invsee[0] = new ItemStack(Material.DIAMOND, 3);
        invsee[39] = new ItemStack(Material.IRON_HELMET, 1);
        invsee[40] = new ItemStack(Material.SHIELD, 1);

        byte[] afterInvseeWrite = write(base, InspectionLayout.InspectionType.INVSEE, invsee);
        // Inspecting the raw bytes separately from this codec confirms that entries the write
        // never handled, here the marker string, survive and that DataVersion is stamped with the
        // server value.
        PlayerDataReceiptProof.Snapshot invseeProof = PlayerDataReceiptProof.inspect(afterInvseeWrite);
        if (invseeProof.dataVersion() != dataVersion
                || !"roundtrip-v1".equals(invseeProof.bukkitValues().get("allium:codec_selftest"))) {
            throw new IOException("Codec self-test failed to preserve DataVersion/BukkitValues after INVSEE write");
        }

        // A null read-back array or one shorter than 41 fails here, because matchesStack and
        // isEmptyStack return false for missing indices.
        LoadedData readBack = read(afterInvseeWrite, InspectionLayout.InspectionType.INVSEE);
        if (!matchesStack(readBack.slots(), 0, Material.DIAMOND, 3)
                || !matchesStack(readBack.slots(), 39, Material.IRON_HELMET, 1)
                || !matchesStack(readBack.slots(), 40, Material.SHIELD, 1)
                || !isEmptyStack(readBack.slots(), 1)) {
            throw new IOException("Codec self-test INVSEE round-trip mismatch");
        }

        ItemStack[] enderchest = new ItemStack[27];
        enderchest[0] = new ItemStack(Material.EMERALD, 5);
        // Written on top of the INVSEE result rather than the base, so the last check below can
        // confirm that an ender chest write leaves the Inventory list intact.
        byte[] afterEnderWrite = write(afterInvseeWrite, InspectionLayout.InspectionType.ENDERCHEST, enderchest);
        PlayerDataReceiptProof.Snapshot enderProof = PlayerDataReceiptProof.inspect(afterEnderWrite);
        if (enderProof.dataVersion() != dataVersion
                || !"roundtrip-v1".equals(enderProof.bukkitValues().get("allium:codec_selftest"))) {
            throw new IOException("Codec self-test failed to preserve DataVersion/BukkitValues after ENDERCHEST write");
        }

        readBack = read(afterEnderWrite, InspectionLayout.InspectionType.ENDERCHEST);
        if (!matchesStack(readBack.slots(), 0, Material.EMERALD, 5) || !isEmptyStack(readBack.slots(), 1)) {
            throw new IOException("Codec self-test ENDERCHEST round-trip mismatch");
        }

        // Reads the same bytes as INVSEE to prove each write replaces only its own list; diamonds
        // missing from slot 0 would mean the EnderItems write rewrote Inventory too.
        LoadedData invseeCheck = read(afterEnderWrite, InspectionLayout.InspectionType.INVSEE);
        if (!matchesStack(invseeCheck.slots(), 0, Material.DIAMOND, 3)) {
            throw new IOException("Codec self-test ENDERCHEST write clobbered Inventory slots");
        }
    }

    /**
     * Returns false instead of throwing for a null array or an out-of-range index, so a short
     * result fails the self-test with its own message.
     */
    private static boolean matchesStack(ItemStack[] slots, int index, Material material, int amount) {
        if (slots == null || index < 0 || index >= slots.length) {
            return false;
        }
        ItemStack stack = slots[index];
        return stack != null
                && stack.getType() == material
                && stack.getAmount() == amount;
    }

    /**
     * Null, air and non-positive amounts all count as empty, the same rule extractSlots uses. An
     * index outside the array is not empty, so a truncated result still fails.
     */
    private static boolean isEmptyStack(ItemStack[] slots, int index) {
        if (slots == null || index < 0 || index >= slots.length) {
            return false;
        }
        ItemStack stack = slots[index];
        return stack == null || stack.getType().isAir() || stack.getAmount() <= 0;
    }

    // Minimal gzipped NBT root compound holding DataVersion and a single BukkitValues string entry.
    private static byte[] buildSyntheticPlayerDat(int dataVersion, String key, String value) throws IOException {
        // The gzip stream must be closed before the bytes are taken, because the compressed
        // trailer is only written on close; that is why toByteArray runs after the try block.
        java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(raw);
             DataOutputStream output = new DataOutputStream(gzip)) {
            // DataOutputStream.writeUTF writes a two-byte length before the modified UTF-8 bytes.
            // Every name and string value below relies on that layout.
            output.writeByte(10);
            output.writeUTF("");

            output.writeByte(3);
            output.writeUTF("DataVersion");
            output.writeInt(dataVersion);

            output.writeByte(10);
            output.writeUTF("BukkitValues");
            output.writeByte(8);
            output.writeUTF(key);
            output.writeUTF(value);
            // The two single trailing bytes close the nested BukkitValues compound and then the
            // root, in the order they were opened.
            output.writeByte(0);

            output.writeByte(0);
        }
        return raw.toByteArray();
    }

    private static Backend resolveBackend(Server server) {
        // Built from the running server's own package, so the CraftInventory lookup follows
        // whatever package that implementation uses.
        String craftbukkitPackage = server.getClass().getPackage().getName();
        Class<?> craftInventory = loadClass(craftbukkitPackage + ".inventory.CraftInventory");
        // Only the presence of this class decides the backend. When it exists, every other class
        // CodecBackend needs is assumed present, and its constructor fails as a whole otherwise.
        if (classExists("net.minecraft.world.level.storage.TagValueOutput")) {
            return new CodecBackend(server, craftInventory);
        }
        return new LegacyBackend(server, craftInventory);
    }

    /**
     * Each method receives the data version explicitly, so backends hold no per-call state and one
     * instance serves all calls.
     */
    private interface Backend {
        LoadedData read(byte[] compressedNbt, InspectionLayout.InspectionType type, int fallbackDataVersion) throws IOException;

        byte[] write(byte[] baseCompressedNbt, InspectionLayout.InspectionType type, ItemStack[] playerSlots, int dataVersion) throws IOException;
    }

    /**
     * Works through value input and output wrappers plus codecs. The wrapping output edits the
     * parsed compound, so untouched entries carry over into the written result.
     */
    private static final class CodecBackend implements Backend {

        /**
         * Handed to every value input and output along with the DISCARDING reporter, so codecs can
         * resolve registry-backed content while decoding and encoding.
         */
        private final Object registryAccess;
        private final Object discardingReporter;

        private final Method nbtReadCompressed;
        private final Method nbtWriteCompressed;
        private final Method nbtUnlimitedHeap;

        private final Method compoundGetIntOr;

        /**
         * MCDataConverter.convertTag with the PLAYER type, used to upgrade stored data between two
         * explicit versions.
         */
        private final Method mcConvertTag;
        private final Object mcPlayerType;

        private final Method tagInputCreate;
        private final Method tagInputRead;
        private final Method tagInputListOrEmpty;
        private final Method tagOutputCreateWrapping;
        private final Method tagOutputList;
        private final Method tagOutputStore;
        private final Method tagOutputDiscard;
        private final Method tagOutputBuildResult;
        private final Method addCurrentDataVersion;

        private final Object itemStackWithSlotCodec;
        private final Object equipmentCodec;
        /**
         * A fresh equipment object is built on each read and write and shared with the inventory
         * built in that call.
         */
        private final Constructor<?> equipmentCtor;
        private final Method equipmentSetAll;
        private final Method equipmentIsEmpty;

        private final Constructor<?> playerInventoryCtor;
        private final Method playerInventoryLoad;
        private final Method playerInventorySave;

        private final Constructor<?> enderChestCtor;
        private final Method enderChestFromSlots;
        private final Method enderChestStoreAsSlots;

        private final Constructor<?> craftInventoryCtor;

        /**
         * All lookups happen here, once, and any ReflectiveOperationException becomes an
         * IllegalStateException, so a half-built backend never exists.
         */
        CodecBackend(Server server, Class<?> craftInventoryClass) {
            try {
                // getServer on the Bukkit server returns the underlying server object, whose
                // registryAccess is kept for the lifetime of the codec.
                Object minecraftServer = server.getClass().getMethod("getServer").invoke(server);
                this.registryAccess = minecraftServer.getClass().getMethod("registryAccess").invoke(minecraftServer);

                Class<?> problemReporterClass = Class.forName("net.minecraft.util.ProblemReporter");
                this.discardingReporter = problemReporterClass.getField("DISCARDING").get(null);

                Class<?> compoundTagClass = Class.forName("net.minecraft.nbt.CompoundTag");
                Class<?> nbtIoClass = Class.forName("net.minecraft.nbt.NbtIo");
                Class<?> unlimitedAccounterClass = Class.forName("net.minecraft.nbt.NbtAccounter");
                this.nbtUnlimitedHeap = unlimitedAccounterClass.getMethod("unlimitedHeap");
                this.nbtReadCompressed = nbtIoClass.getMethod("readCompressed", InputStream.class, unlimitedAccounterClass);
                this.nbtWriteCompressed = nbtIoClass.getMethod("writeCompressed", compoundTagClass, OutputStream.class);
                this.compoundGetIntOr = compoundTagClass.getMethod("getIntOr", String.class, int.class);

                Class<?> mcDataConverterClass = Class.forName("ca.spottedleaf.dataconverter.minecraft.MCDataConverter");
                Class<?> mcTypeRegistryClass = Class.forName("ca.spottedleaf.dataconverter.minecraft.datatypes.MCTypeRegistry");
                Class<?> mcDataTypeClass = Class.forName("ca.spottedleaf.dataconverter.minecraft.datatypes.MCDataType");
                this.mcPlayerType = mcTypeRegistryClass.getField("PLAYER").get(null);
                this.mcConvertTag = mcDataConverterClass.getMethod(
                        "convertTag", mcDataTypeClass, compoundTagClass, int.class, int.class
                );

                Class<?> holderLookupProviderClass = Class.forName("net.minecraft.core.HolderLookup$Provider");
                Class<?> codecClass = Class.forName("com.mojang.serialization.Codec");
                Class<?> tagValueInputClass = Class.forName("net.minecraft.world.level.storage.TagValueInput");
                Class<?> valueInputClass = Class.forName("net.minecraft.world.level.storage.ValueInput");
                Class<?> typedInputListClass = Class.forName("net.minecraft.world.level.storage.ValueInput$TypedInputList");
                this.tagInputCreate = tagValueInputClass.getMethod(
                        "create", problemReporterClass, holderLookupProviderClass, compoundTagClass
                );
                this.tagInputRead = valueInputClass.getMethod("read", String.class, codecClass);
                this.tagInputListOrEmpty = valueInputClass.getMethod("listOrEmpty", String.class, codecClass);

                Class<?> tagValueOutputClass = Class.forName("net.minecraft.world.level.storage.TagValueOutput");
                Class<?> valueOutputClass = Class.forName("net.minecraft.world.level.storage.ValueOutput");
                Class<?> typedOutputListClass = Class.forName("net.minecraft.world.level.storage.ValueOutput$TypedOutputList");
                this.tagOutputCreateWrapping = tagValueOutputClass.getMethod(
                        "createWrappingWithContext", problemReporterClass, holderLookupProviderClass, compoundTagClass
                );
                this.tagOutputList = valueOutputClass.getMethod("list", String.class, codecClass);
                this.tagOutputStore = valueOutputClass.getMethod("store", String.class, codecClass, Object.class);
                this.tagOutputDiscard = valueOutputClass.getMethod("discard", String.class);
                this.tagOutputBuildResult = tagValueOutputClass.getMethod("buildResult");
                Class<?> nbtUtilsClass = Class.forName("net.minecraft.nbt.NbtUtils");
                this.addCurrentDataVersion = nbtUtilsClass.getMethod("addCurrentDataVersion", valueOutputClass);

                Class<?> itemStackWithSlotClass = Class.forName("net.minecraft.world.ItemStackWithSlot");
                this.itemStackWithSlotCodec = itemStackWithSlotClass.getField("CODEC").get(null);

                Class<?> equipmentClass = Class.forName("net.minecraft.world.entity.EntityEquipment");
                this.equipmentCodec = equipmentClass.getField("CODEC").get(null);
                this.equipmentCtor = equipmentClass.getConstructor();
                this.equipmentSetAll = equipmentClass.getMethod("setAll", equipmentClass);
                this.equipmentIsEmpty = equipmentClass.getMethod("isEmpty");

                Class<?> playerClass = Class.forName("net.minecraft.world.entity.player.Player");
                Class<?> inventoryClass = Class.forName("net.minecraft.world.entity.player.Inventory");
                this.playerInventoryCtor = inventoryClass.getConstructor(playerClass, equipmentClass);
                this.playerInventoryLoad = inventoryClass.getMethod("load", typedInputListClass);
                this.playerInventorySave = inventoryClass.getMethod("save", typedOutputListClass);

                Class<?> enderChestClass = Class.forName("net.minecraft.world.inventory.PlayerEnderChestContainer");
                this.enderChestCtor = enderChestClass.getConstructor(playerClass);
                this.enderChestFromSlots = enderChestClass.getMethod("fromSlots", typedInputListClass);
                this.enderChestStoreAsSlots = enderChestClass.getMethod("storeAsSlots", typedOutputListClass);

                Class<?> containerClass = Class.forName("net.minecraft.world.Container");
                // The same constructor wraps both the player inventory and the ender chest
                // container, since both are passed to it as Container.
                this.craftInventoryCtor = craftInventoryClass.getConstructor(containerClass);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to initialize Paper/Mojang player data codec backend", e);
            }
        }

        /**
         * Parses with an unlimited heap accounter, so blob size is not capped. A stored version
         * above the server's raises DataVersionTooNewException. A lower positive one is converted
         * up; for example, 3700 against 3953 runs convertTag from 3700 to 3953. A version of 0,
         * which getIntOr returns when DataVersion is absent, is left unconverted.
         */
        private Object readAndUpgrade(byte[] compressedNbt, int dataVersion) throws IOException {
            try {
                // A new accounter is made for each parse rather than shared across calls.
                Object accounter = nbtUnlimitedHeap.invoke(null);
                Object compound = nbtReadCompressed.invoke(null, new ByteArrayInputStream(compressedNbt), accounter);
                int nbtVersion = (int) compoundGetIntOr.invoke(compound, "DataVersion", 0);
                if (nbtVersion > dataVersion) {
                    throw new DataVersionTooNewException(nbtVersion, dataVersion);
                }
                if (nbtVersion > 0 && nbtVersion < dataVersion) {
                    compound = mcConvertTag.invoke(null, mcPlayerType, compound, nbtVersion, dataVersion);
                }
                return compound;
            } catch (IOException e) {
                throw e;
            } catch (ReflectiveOperationException e) {
                throw unwrapIo(e);
            }
        }

        @Override
        public LoadedData read(byte[] compressedNbt, InspectionLayout.InspectionType type, int fallbackDataVersion) throws IOException {
            try {
                Object compound = readAndUpgrade(compressedNbt, fallbackDataVersion);
                // Read again after the upgrade rather than taken from the parameter, so the result
                // reports the version the compound now carries.
                int dataVersion = (int) compoundGetIntOr.invoke(compound, "DataVersion", 0);
                Object valueInput = tagInputCreate.invoke(null, discardingReporter, registryAccess, compound);

                if (type == InspectionLayout.InspectionType.INVSEE) {
                    Object equipment = equipmentCtor.newInstance();
                    // No player is attached; the container exists only to turn stored slot entries
                    // into items. The equipment instance is handed over here so that setAll below
                    // reaches the same object.
                    Object inventory = playerInventoryCtor.newInstance(null, equipment);
                    Object inventoryList = tagInputListOrEmpty.invoke(valueInput, "Inventory", itemStackWithSlotCodec);
                    playerInventoryLoad.invoke(inventory, inventoryList);
                    // Equipment is stored under its own key, separate from the Inventory list.
                    // setAll copies into the instance the inventory already holds; assigning a new
                    // object would leave the inventory pointing at the empty one.
                    Optional<?> optionalEquipment = (Optional<?>) tagInputRead.invoke(valueInput, "equipment", equipmentCodec);
                    if (optionalEquipment.isPresent()) {
                        equipmentSetAll.invoke(equipment, optionalEquipment.get());
                    }
                    Inventory craftInventory = (Inventory) craftInventoryCtor.newInstance(inventory);
                    return new LoadedData(dataVersion, extractSlots(craftInventory, 41));
                }

                // The cast makes null the single constructor argument. A bare null would be taken
                // as the whole varargs array and the call would fail on argument count.
                Object enderChest = enderChestCtor.newInstance((Object) null);
                Object slots = tagInputListOrEmpty.invoke(valueInput, "EnderItems", itemStackWithSlotCodec);
                enderChestFromSlots.invoke(enderChest, slots);
                Inventory craftInventory = (Inventory) craftInventoryCtor.newInstance(enderChest);
                return new LoadedData(dataVersion, extractSlots(craftInventory, 27));
            } catch (IOException e) {
                throw e;
            } catch (ReflectiveOperationException e) {
                throw unwrapIo(e);
            }
        }

        @Override
        public byte[] write(byte[] baseCompressedNbt, InspectionLayout.InspectionType type, ItemStack[] playerSlots, int dataVersion) throws IOException {
            try {
                // The base is upgraded before editing, so the new list is merged into data at the
                // current version and the stamp below is accurate.
                Object compound = readAndUpgrade(baseCompressedNbt, dataVersion);
                // Wraps the parsed compound itself; buildResult returns it with the written keys
                // changed and all others kept, which is what preserves BukkitValues in the
                // self-test.
                Object valueOutput = tagOutputCreateWrapping.invoke(null, discardingReporter, registryAccess, compound);

                if (type == InspectionLayout.InspectionType.INVSEE) {
                    // The saved equipment is loaded before the slots are applied, so the inventory
                    // starts from the stored equipment and applySlots then overwrites the
                    // positions it covers.
                    Object equipment = equipmentCtor.newInstance();
                    Object input = tagInputCreate.invoke(null, discardingReporter, registryAccess, compound);
                    Optional<?> optionalEquipment = (Optional<?>) tagInputRead.invoke(input, "equipment", equipmentCodec);
                    if (optionalEquipment.isPresent()) {
                        equipmentSetAll.invoke(equipment, optionalEquipment.get());
                    }

                    Object inventory = playerInventoryCtor.newInstance(null, equipment);
                    Inventory craftInventory = (Inventory) craftInventoryCtor.newInstance(inventory);
                    applySlots(craftInventory, playerSlots, 41);

                    Object inventoryList = tagOutputList.invoke(valueOutput, "Inventory", itemStackWithSlotCodec);
                    playerInventorySave.invoke(inventory, inventoryList);
                    // Empty equipment removes the key instead of storing an empty value; otherwise
                    // the current equipment is encoded with its codec.
                    if ((boolean) equipmentIsEmpty.invoke(equipment)) {
                        tagOutputDiscard.invoke(valueOutput, "equipment");
                    } else {
                        tagOutputStore.invoke(valueOutput, "equipment", equipmentCodec, equipment);
                    }
                } else {
                    // Starts from an empty ender chest and sets all 27 slots, so the EnderItems
                    // list is replaced entirely rather than merged with what was stored.
                    Object enderChest = enderChestCtor.newInstance((Object) null);
                    Inventory craftInventory = (Inventory) craftInventoryCtor.newInstance(enderChest);
                    applySlots(craftInventory, playerSlots, 27);
                    Object slots = tagOutputList.invoke(valueOutput, "EnderItems", itemStackWithSlotCodec);
                    enderChestStoreAsSlots.invoke(enderChest, slots);
                }

                // Stamps the server's current version after the edit, matching the upgrade done in
                // readAndUpgrade.
                addCurrentDataVersion.invoke(null, valueOutput);
                Object updated = tagOutputBuildResult.invoke(valueOutput);
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                nbtWriteCompressed.invoke(null, updated, raw);
                return raw.toByteArray();
            } catch (IOException e) {
                throw e;
            } catch (ReflectiveOperationException e) {
                throw unwrapIo(e);
            }
        }
    }

    /**
     * Follows the same read, check, upgrade and rewrite steps as CodecBackend, but through
     * short-named members. It edits the parsed compound in place by putting lists and DataVersion
     * directly.
     */
    private static final class LegacyBackend implements Backend {

        private final Object dataFixer;
        private final Object playerDataType;

        private final Method nbtReadCompressed;
        private final Method nbtWriteCompressed;
        private final Method dataFixUpdate;

        private final Method compoundGetInt;
        private final Method compoundPutInt;
        private final Method compoundGetList;
        private final Method compoundPutTag;

        private final Constructor<?> nbtListCtor;

        private final Constructor<?> playerInventoryCtor;
        private final Method playerInventoryLoad;
        private final Method playerInventorySave;

        private final Constructor<?> enderChestCtor;
        private final Method enderChestFromSlots;
        private final Method enderChestStoreAsSlots;

        private final Constructor<?> craftInventoryCtor;

        LegacyBackend(Server server, Class<?> craftInventoryClass) {
            try {
                // The data fixer is not reached through a named accessor; it is found by scanning
                // fields, see resolveDataFixer.
                this.dataFixer = resolveDataFixer(server);

                Class<?> dataFixTypesClass = Class.forName("net.minecraft.util.datafix.DataFixTypes");
                this.playerDataType = dataFixTypesClass.getField("b").get(null);

                Class<?> nbtCompoundClass = Class.forName("net.minecraft.nbt.NBTTagCompound");
                Class<?> nbtListClass = Class.forName("net.minecraft.nbt.NBTTagList");
                Class<?> nbtBaseClass = Class.forName("net.minecraft.nbt.NBTBase");
                Class<?> compressedToolsClass = Class.forName("net.minecraft.nbt.NBTCompressedStreamTools");
                Class<?> dataFixerClass = Class.forName("com.mojang.datafixers.DataFixer");

                this.nbtReadCompressed = compressedToolsClass.getMethod("a", InputStream.class);
                this.nbtWriteCompressed = compressedToolsClass.getMethod("a", nbtCompoundClass, OutputStream.class);
                this.dataFixUpdate = dataFixTypesClass.getMethod("a", dataFixerClass, nbtCompoundClass, int.class);

                this.compoundGetInt = nbtCompoundClass.getMethod("h", String.class);
                this.compoundPutInt = nbtCompoundClass.getMethod("a", String.class, int.class);
                this.compoundGetList = nbtCompoundClass.getMethod("c", String.class, int.class);
                this.compoundPutTag = nbtCompoundClass.getMethod("a", String.class, nbtBaseClass);
                this.nbtListCtor = nbtListClass.getConstructor();

                Class<?> humanClass = Class.forName("net.minecraft.world.entity.player.EntityHuman");
                Class<?> inventoryClass = Class.forName("net.minecraft.world.entity.player.PlayerInventory");
                this.playerInventoryCtor = inventoryClass.getConstructor(humanClass);
                this.playerInventoryLoad = inventoryClass.getMethod("b", nbtListClass);
                this.playerInventorySave = inventoryClass.getMethod("a", nbtListClass);

                Class<?> enderChestClass = Class.forName("net.minecraft.world.inventory.InventoryEnderChest");
                this.enderChestCtor = enderChestClass.getConstructor(humanClass);
                this.enderChestFromSlots = enderChestClass.getMethod("a", nbtListClass);
                this.enderChestStoreAsSlots = enderChestClass.getMethod("g");

                Class<?> inventoryInterface = Class.forName("net.minecraft.world.IInventory");
                this.craftInventoryCtor = craftInventoryClass.getConstructor(inventoryInterface);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to initialize Spigot 1.20 player data codec backend", e);
            }
        }

        /**
         * Walks up from the server handle's class to find the first non-static field whose type
         * has a public no-argument getPlayerDir returning File. It then walks that object's class
         * chain for the first non-static DataFixer field with a non-null value. Either search
         * coming up empty throws IllegalStateException, which the constructor passes on unwrapped.
         */
        private static Object resolveDataFixer(Server server) throws ReflectiveOperationException {
            Object nmsServer = server.getClass().getMethod("getHandle").invoke(server);
            Object playerIo = null;
            // The loop condition stops climbing superclasses once a match is found; the inner
            // break only leaves the field loop of the current class.
            for (Class<?> type = nmsServer.getClass(); type != null && playerIo == null; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    try {
                        // getMethod also finds public methods inherited by the field's type. A
                        // type without getPlayerDir throws NoSuchMethodException, which just moves
                        // on to the next field.
                        var method = field.getType().getMethod("getPlayerDir");
                        if (method.getReturnType() == File.class) {
                            // Declared fields are usually not public, so access is opened before
                            // reading the value from the handle.
                            field.setAccessible(true);
                            playerIo = field.get(nmsServer);
                            break;
                        }
                    } catch (NoSuchMethodException ignored) {
                    }
                }
            }
            if (playerIo == null) {
                throw new IllegalStateException("Player storage field not found on " + nmsServer.getClass().getName());
            }

            Class<?> dataFixerClass = Class.forName("com.mojang.datafixers.DataFixer");
            for (Class<?> type = playerIo.getClass(); type != null; type = type.getSuperclass()) {
                for (Field candidate : type.getDeclaredFields()) {
                    if (Modifier.isStatic(candidate.getModifiers())) {
                        continue;
                    }
                    if (!dataFixerClass.isAssignableFrom(candidate.getType())) {
                        continue;
                    }
                    candidate.setAccessible(true);
                    Object value = candidate.get(playerIo);
                    // A null field is skipped rather than returned, so the search continues to
                    // later fields and superclasses.
                    if (value != null) {
                        return value;
                    }
                }
            }
            throw new IllegalStateException("DataFixer field not found on " + playerIo.getClass().getName());
        }

        /**
         * Same version rules as the codec backend: newer data is rejected, older positive versions
         * are upgraded and 0 is left alone.
         */
        private Object readAndUpgrade(byte[] compressedNbt, int dataVersion) throws IOException {
            try {
                Object compound = nbtReadCompressed.invoke(null, new ByteArrayInputStream(compressedNbt));
                int nbtVersion = (int) compoundGetInt.invoke(compound, "DataVersion");
                if (nbtVersion > dataVersion) {
                    throw new DataVersionTooNewException(nbtVersion, dataVersion);
                }
                if (nbtVersion > 0 && nbtVersion < dataVersion) {
                    // Only the stored version is passed here, unlike convertTag, which is also
                    // given the target version.
                    compound = dataFixUpdate.invoke(playerDataType, dataFixer, compound, nbtVersion);
                }
                return compound;
            } catch (IOException e) {
                throw e;
            } catch (ReflectiveOperationException e) {
                throw unwrapIo(e);
            }
        }

        @Override
        public LoadedData read(byte[] compressedNbt, InspectionLayout.InspectionType type, int fallbackDataVersion) throws IOException {
            try {
                Object compound = readAndUpgrade(compressedNbt, fallbackDataVersion);
                // Read after the upgrade so the caller sees the version the compound now holds.
                int dataVersion = (int) compoundGetInt.invoke(compound, "DataVersion");

                if (type == InspectionLayout.InspectionType.INVSEE) {
                    Object slots = compoundGetList.invoke(compound, "Inventory", 10);
                    // The cast again keeps the null as the single constructor argument rather than
                    // the varargs array.
                    Object inventory = playerInventoryCtor.newInstance((Object) null);
                    playerInventoryLoad.invoke(inventory, slots);
                    Inventory craftInventory = (Inventory) craftInventoryCtor.newInstance(inventory);
                    return new LoadedData(dataVersion, extractSlots(craftInventory, 41));
                }

                Object slots = compoundGetList.invoke(compound, "EnderItems", 10);
                Object enderChest = enderChestCtor.newInstance((Object) null);
                enderChestFromSlots.invoke(enderChest, slots);
                Inventory craftInventory = (Inventory) craftInventoryCtor.newInstance(enderChest);
                return new LoadedData(dataVersion, extractSlots(craftInventory, 27));
            } catch (IOException e) {
                throw e;
            } catch (ReflectiveOperationException e) {
                throw unwrapIo(e);
            }
        }

        @Override
        public byte[] write(byte[] baseCompressedNbt, InspectionLayout.InspectionType type, ItemStack[] playerSlots, int dataVersion) throws IOException {
            try {
                Object compound = readAndUpgrade(baseCompressedNbt, dataVersion);

                if (type == InspectionLayout.InspectionType.INVSEE) {
                    Object inventory = playerInventoryCtor.newInstance((Object) null);
                    Inventory craftInventory = (Inventory) craftInventoryCtor.newInstance(inventory);
                    applySlots(craftInventory, playerSlots, 41);
                    // Save fills a fresh empty list from the 41 applied slots, and its return
                    // value is what gets stored. Put then replaces the whole Inventory entry in
                    // the compound.
                    Object slots = playerInventorySave.invoke(inventory, nbtListCtor.newInstance());
                    compoundPutTag.invoke(compound, "Inventory", slots);
                } else {
                    Object enderChest = enderChestCtor.newInstance((Object) null);
                    Inventory craftInventory = (Inventory) craftInventoryCtor.newInstance(enderChest);
                    applySlots(craftInventory, playerSlots, 27);
                    // The ender chest produces its own list, which replaces EnderItems entirely;
                    // other keys in the compound are not touched.
                    Object slots = enderChestStoreAsSlots.invoke(enderChest);
                    compoundPutTag.invoke(compound, "EnderItems", slots);
                }

                // Set after the edit so the written blob claims the server version the data was
                // upgraded to.
                compoundPutInt.invoke(compound, "DataVersion", dataVersion);
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                nbtWriteCompressed.invoke(null, compound, raw);
                return raw.toByteArray();
            } catch (IOException e) {
                throw e;
            } catch (ReflectiveOperationException e) {
                throw unwrapIo(e);
            }
        }
    }

    /**
     * Loads without running static initializers and with this class's own loader, so probing has
     * no side effects.
     */
    private static boolean classExists(String className) {
        try {
            Class.forName(className, false, CraftBukkitPlayerDataCodec.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * The one-argument forName uses the caller's loader and initializes the class. Absence means
     * the server layout is not supported, which is reported as IllegalStateException.
     */
    private static Class<?> loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Unsupported CraftBukkit class: " + className, e);
        }
    }

    /**
     * Null, air and non-positive amounts all become null, so callers see one representation of an
     * empty slot. The rest are cloned, so the returned stacks are separate from the throwaway
     * container.
     */
    private static ItemStack[] extractSlots(Inventory inventory, int size) {
        ItemStack[] slots = new ItemStack[size];
        for (int index = 0; index < size; index++) {
            ItemStack stack = inventory.getItem(index);
            slots[index] = stack == null || stack.getType().isAir() || stack.getAmount() <= 0
                    ? null
                    : stack.clone();
        }
        return slots;
    }

    /**
     * Sets every index below size. A null or short input clears the slots it cannot reach; for
     * example, a 27-element array applied with size 41 empties indices 27 to 40. Entries beyond
     * size are ignored. Stacks are cloned, so the container never holds the caller's objects.
     */
    private static void applySlots(Inventory inventory, ItemStack[] slots, int size) {
        for (int index = 0; index < size; index++) {
            ItemStack stack = slots == null || index >= slots.length ? null : slots[index];
            inventory.setItem(index, stack == null || stack.getType().isAir() || stack.getAmount() <= 0
                    ? null
                    : stack.clone());
        }
    }

    /**
     * Unwraps InvocationTargetException to the exception thrown inside the invoked member. An
     * IOException is returned for the caller to throw, and a RuntimeException is thrown from here
     * unchanged. Anything else, including an Error or a reflective exception with no cause, is
     * wrapped in a new IOException. Callers write throw unwrapIo(e) so the compiler sees every
     * path end in a throw.
     */
    private static IOException unwrapIo(Throwable throwable) {
        Throwable cause = throwable instanceof InvocationTargetException ite && ite.getCause() != null
                ? ite.getCause()
                : throwable;
        if (cause instanceof IOException io) {
            return io;
        }
        if (cause instanceof RuntimeException runtime) {
            throw runtime;
        }
        return new IOException("Player data codec failure: " + cause.getMessage(), cause);
    }
}
