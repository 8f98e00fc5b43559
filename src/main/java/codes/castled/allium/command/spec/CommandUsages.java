/*
 * Holds a fixed register of usage lines (syntax, description and optional permission) for each
 * command, and picks which of them a command's help page shows. Lookups go through a lower-cased
 * canonical name. When the register has nothing for a command, the lines come from the spec's
 * child nodes instead, and failing that from the raw usage string. select is the main entry point:
 * it tries an exact syntax match first, then narrows by the literal words a usage names, then
 * falls back to the whole list. The helpers below it all work on usage strings, which may hold a
 * leading slash label and several alternatives separated by " | ".
 */
package codes.castled.allium.command.spec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The syntax and description of every command's usages, keyed by the command's canonical name.
 */
public final class CommandUsages {

    /**
     * Permission shared by every "allium hide" usage line below. Changing it here changes the
     * permission shown on all of them at once.
     */
    private static final String HIDE = "allium.hide.admin";
    /**
     * Permission shared by the creative-manager lines, both under the "allium" entry and under the
     * separate "creativemanager" entry, so the two listings always show the same permission.
     */
    private static final String CM = "allium.gamemode.creative.manage";
    /**
     * Permission for the powertool lines that change a held tool's actions, cooldown, uses,
     * trigger conditions and similar settings.
     */
    private static final String PT_EDIT = "allium.powertool.edit";
    /**
     * Permission for the powertool lines that save or delete tools on disk.
     */
    private static final String PT_SAVE = "allium.powertool.save";
    /**
     * Permission for the powertool lines that hand out saved tools, to yourself or to another
     * player.
     */
    private static final String PT_GIVE = "allium.powertool.give";

    /**
     * The class only holds static data and lookups, so it is never instantiated.
     */
    private CommandUsages() {}

    /**
     * Short builder for a usage line that shows no permission. It is kept terse so that each entry
     * in the table fits on one line.
     */
    private static CommandUsage u(String syntax, String description) {
        return CommandUsage.of(syntax, description);
    }

    /**
     * Short builder for a usage line that names the permission it needs.
     */
    private static CommandUsage u(String syntax, String description, String permission) {
        return CommandUsage.of(syntax, description, permission);
    }

    /**
     * Builds one map entry from a key and the usages in the order they are written. List.of keeps
     * that order, which becomes the display order, and rejects null elements. The resulting lists
     * are unmodifiable, so callers of of and select cannot change the register through them.
     */
    private static Map.Entry<String, List<CommandUsage>> e(String key, CommandUsage... usages) {
        return Map.entry(key, List.of(usages));
    }

    /**
     * Map.ofEntries throws on a duplicate key, so adding a second entry with an existing key fails
     * class initialisation rather than silently replacing the first one. Keys must be written in
     * lower case, because of lower-cases the name before looking it up, and a key with capitals
     * would never be found. The map's iteration order is unspecified, but it is only ever read by
     * key. The "allium" entry repeats creative-manager syntax that also appears under
     * "creativemanager", because each key's list stands on its own.
     */
    private static final Map<String, List<CommandUsage>> USAGES = Map.ofEntries(
            e("heal",
                    u("", "Heals you"),
                    u("<player>", "Heals another player", "allium.heal.others")),
            e("feed",
                    u("", "Fills your hunger"),
                    u("<player>", "Fills another player's hunger", "allium.feed.others")),
            e("fly",
                    u("", "Toggles your flight; without allium.fly, your timed flight"),
                    u("<player>", "Toggles another player's flight", "allium.fly.others"),
                    u("<player> add <time>", "Gives timed flight, e.g. 30m, 2h or 1d", "allium.tfly.add"),
                    u("<player> take <time>", "Takes timed flight", "allium.tfly.take"),
                    u("<player> set <time>", "Sets a player's timed flight", "allium.tfly.set"),
                    u("<player> reset", "Removes all of a player's timed flight", "allium.tfly.reset")),
            e("god",
                    u("", "Toggles your god mode"),
                    u("<player>", "Toggles another player's god mode", "allium.god.others")),
            e("toggleslowfall",
                    u("", "Toggles slow falling when you lose flight"),
                    u("<on|off>", "Turns slow falling on flight loss on or off"),
                    u("status", "Shows whether it is on")),
            e("gamemode",
                    u("<mode>", "Changes your gamemode"),
                    u("<mode> <player>", "Changes another player's gamemode", "allium.gamemode.others")),
            e("give",
                    u("<player> <item> [amount]", "Gives a player an item"),
                    u("<player> <item,item...> [amount]", "Gives several items at once"),
                    u("<player> <item> [amount] [key:value...]", "Gives an item with a name, lore, enchantments or other properties"),
                    u("<player> <item> [amount] --overflow=<drop|refuse|partial>",
                            "Chooses what happens when the inventory is full")),
            e("i",
                    u("<item> [amount]", "Gives you an item"),
                    u("<item,item...> [amount]", "Gives you several items at once"),
                    u("<item> [amount] [key:value...]", "Gives you an item with a name, lore, enchantments or other properties")),
            e("allium",
                    u("version", "Shows the Allium version"),
                    u("reload", "Reloads the configuration and language files", "allium.reload"),
                    u("sethomes <player> [number|+N|-N|-1]", "Shows or overrides a player's max homes", "allium.sethomes"),
                    u("import lang [apply]", "Imports messages from the pre-recode lang file (a dry run unless apply)", "allium.import"),
                    u("import vouchers [apply]", "Makes a powertool of each pre-recode voucher (a dry run unless apply)", "allium.import"),
                    u("escalate <staffmember> <target> <reason>", "Escalates for a staff member, from the console (legacy /core escalate)", "allium.escalate"),
                    u("import legacy [apply <run>]", "Imports homes, warps and logout positions from legacy Allium", "allium.import"),
                    u("adopt-window <duration>", "Adopts pre-recode privileged tools on first use for a while", "allium.adoptwindow"),
                    u("adopt-window off", "Closes the adoption window", "allium.adoptwindow"),
                    u("creativemanager [gui|active]", "Opens the creative manager; active lists the players", CM),
                    u("creativemanager <player|group> <name> [edit|list|check|add|remove] [flag]",
                            "Edits a player's or group's creative flags", CM),
                    u("hide status", "Shows command hiding status and groups", HIDE),
                    u("hide reload", "Reloads hide.yml", HIDE),
                    u("hide enabled <true|false>", "Turns command hiding on or off", HIDE),
                    u("hide resolve <player> <command>", "Shows which permission decides a player's access to a command", HIDE),
                    u("hide fix <command> <permission>", "Overrides the permission used for a command", HIDE),
                    u("hide unfix <command>", "Removes a permission override", HIDE),
                    u("hide creategroup <name>", "Creates a whitelist hide group", HIDE),
                    u("hide creategroup <name> <whitelist|blacklist>", "Creates a hide group with the chosen mode", HIDE),
                    u("hide removegroup <name>", "Removes a hide group and references to it in inheritance lists", HIDE),
                    u("hide group <name> create <whitelist|blacklist>", "Creates a hide group", HIDE),
                    u("hide group <name> whitelist <true|false>", "Switches a group between whitelist and blacklist", HIDE),
                    u("hide group <name> inherit <commands|tabcompletes> <groups>", "Inherits rules from other groups", HIDE),
                    u("hide group <name> add [-c|-t|-tc] <rules>", "Adds command and tab-complete rules", HIDE),
                    u("hide group <name> remove [-c|-t|-tc] <rules>", "Removes command and tab-complete rules", HIDE),
                    u("hide group <name> check [-c|-t|-tc] <rules>", "Tests rules against a group", HIDE)),
            e("xray",
                    u("alerts [on|off]", "Toggles your ore alerts", "allium.xray.alerts"),
                    u("blocks [ore]", "Lists the configured ore groups and thresholds", "allium.xray.blocks"),
                    u("log [block] [ore] [page]", "Shows recent ore discoveries", "allium.xray.log"),
                    u("log player <player> [ore] [page]", "Shows a player's ore discoveries", "allium.xray.log"),
                    u("stats [player]", "Shows mined and newly found ore totals", "allium.xray.stats"),
                    u("top [mined|found] [ore] [page]", "Ranks players by mining or discoveries", "allium.xray.top"),
                    u("reload", "Reloads Xray settings and Discord routing", "allium.xray.reload")),
            e("help",
                    u("", "Shows the commands you can use"),
                    u("<page>", "Shows a page of the help menu"),
                    u("<command>", "Shows help for one command"),
                    u("<search> [page]", "Searches commands by name and description"),
                    u("<plugin> [page]", "Lists one plugin's commands", "allium.help.plugins")),
            e("msg", u("<player> <message>", "Sends a private message")),
            e("reply", u("<message>", "Replies to the last player who messaged you")),
            e("ignore",
                    u("", "Lists the players you ignore"),
                    u("<player>", "Ignores a player's private messages")),
            e("unignore", u("<player>", "Stops ignoring a player")),
            e("msgtoggle",
                    u("", "Toggles receiving private messages"),
                    u("<on|off>", "Turns receiving private messages on or off"),
                    u("<on|off> <player>", "Turns another player's private messages on or off", "allium.msgtoggle.others")),
            e("messagesounds",
                    u("", "Shows your private-message sound volume"),
                    u("volume <0-1>", "Sets your private-message sound volume"),
                    u("toggle", "Turns private-message sounds on or off"),
                    u("reset", "Goes back to the server's default volume")),
            e("socialspy",
                    u("", "Toggles social spy"),
                    u("<on|off>", "Turns social spy on or off")),
            e("commandspy",
                    u("", "Toggles command spy"),
                    u("<on|off>", "Turns command spy on or off")),
            e("spy",
                    u("", "Shows what you spy on everywhere, with clickable toggles"),
                    u("<player>", "Shows spy status for a player with clickable toggles")),
            e("spectate", u("<player>", "Runs the configured spectate commands for a player")),
            e("kit",
                    u("", "Lists the kits you can claim"),
                    u("<name>", "Claims a kit"),
                    u("<name> <player>", "Gives a kit to another player", "allium.kit.others")),
            e("showkit", u("<kit>", "Previews the items in a kit")),
            e("kitreset",
                    u("<kit>", "Clears your cooldown for a kit"),
                    u("<kit> <player>", "Clears another player's cooldown for a kit", "allium.kitreset.others")),
            e("createkit",
                    u("<name>", "Creates a kit from your inventory"),
                    u("<name> <cooldown>", "Creates a kit with a cooldown, e.g. 1d"),
                    u("<name> <cooldown> once", "Creates a kit each player can claim only once")),
            e("vanish",
                    u("", "Toggles vanish"),
                    u("<on|off>", "Turns vanish on or off"),
                    u("<on|off> <player>", "Turns vanish on or off for another player", "allium.vanish.others")),
            e("mute",
                    u("<player>", "Mutes a player, or unmutes them if already muted"),
                    u("<player> <reason>", "Mutes a player until they are unmuted"),
                    u("<player> <duration> [reason]", "Mutes a player for a set time, e.g. 30m, 2h or 7d")),
            e("tempbanip", u("<player|ip> <duration> [reason]", "Temporarily IP-bans a player or literal IP address")),
            e("unbanip", u("<player|ip>", "Removes all IP bans for a player or literal IP address")),
            e("togglejail",
                    u("<player>", "Unjails a jailed player, or jails them in the only jail"),
                    u("<player> <jail> [time]", "Jails a player (optionally timed) or toggles their jail")),
            e("jails", u("", "Lists all defined jails")),
            e("jailedplayers", u("", "Lists currently jailed players")),
            e("deljail", u("<jail>", "Deletes an empty jail")),
            e("kickall",
                    u("[reason]", "Kicks every online player except you and exempt staff")),
            e("freeze",
                    u("<player>", "Freezes or unfreezes a player"),
                    u("<player> <on|off> [reason]", "Freezes or unfreezes a player, with a reason")),
            e("warn",
                    u("<player> [reason]", "Warns a player and records it"),
                    u("<player> history", "Shows a player's warnings")),
            e("notes",
                    u("<player>", "Reads the staff notes on a player"),
                    u("<player> add <note>", "Adds a staff note")),
            e("enderchest",
                    u("", "Opens your ender chest"),
                    u("<player>", "Inspects another player's ender chest", "allium.enderchest.others")),
            e("nick",
                    u("<nickname>", "Changes your nickname to the given text"),
                    u("off", "Removes your nickname"),
                    u("<player> <nickname>", "Changes the specified player's nickname to the given text", "allium.nick.others"),
                    u("<player> off", "Removes the given player's nickname", "allium.nick.others")),
            e("channel",
                    u("", "Lists the channels you can read"),
                    u("join <channel> [read|write]", "Joins a channel to read it, or to write to it"),
                    u("leave <channel>", "Leaves a channel")),
            e("action", u("<message>", "Describes what you are doing, as * You <message>")),
            e("delmsg",
                    u("<id>", "Deletes one chat message for everyone"),
                    u("<player> <amount>", "Deletes a player's last messages (1-200)")),
            e("paytoggle",
                    u("", "Toggles incoming payments"),
                    u("<on|off>", "Allows or refuses incoming payments"),
                    u("<on|off> <player>", "Allows or refuses another player's incoming payments", "allium.paytoggle.others")),
            e("payconfirmtoggle",
                    u("", "Toggles /pay confirmation prompts"),
                    u("<on|off>", "Turns /pay confirmation on or off"),
                    u("<on|off> <player>", "Turns another player's /pay confirmation on or off", "allium.payconfirmtoggle.others")),
            e("sethome",
                    u("", "Sets your default home here"),
                    u("<name>", "Sets a named home here"),
                    u("<name> confirm", "Moves an existing home here")),
            e("home",
                    u("", "Teleports you to your default home"),
                    u("<name>", "Teleports you to one of your homes"),
                    u("bed", "Teleports you to your bed", "allium.home.bed"),
                    u("<player>:<home>", "Teleports you to another player's home", "allium.home.others"),
                    u("<player>:", "Lists another player's homes", "allium.home.others"),
                    u("<player>:bed", "Teleports you to another player's bed", "allium.home.others.bed")),
            e("delhome",
                    u("", "Deletes your default home"),
                    u("<name>", "Deletes one of your homes"),
                    u("<player>:<home>", "Deletes another player's home", "allium.delhome.others")),
            e("renamehome",
                    u("<home> <newhome>", "Renames one of your homes"),
                    u("<player>:<home> <newhome>", "Renames another player's home", "allium.renamehome.others")),
            e("homes",
                    u("", "Lists your homes"),
                    u("<player>", "Lists another player's homes", "allium.homes.others")),
            e("bed", u("", "Teleports you to your bed")),
            e("setwarp",
                    u("<name>", "Creates a warp here"),
                    u("<name> confirm", "Moves an existing warp here")),
            e("warp",
                    u("<name>", "Teleports you to a warp"),
                    u("<name> <player>", "Teleports another player to a warp", "allium.warp.others")),
            e("warpinfo", u("<name>", "Shows a warp's world, coordinates and permission")),
            e("tpaccept",
                    u("", "Accepts your latest teleport request"),
                    u("<player>", "Accepts a player's teleport request")),
            e("tpdeny",
                    u("", "Denies your latest teleport request"),
                    u("<player>", "Denies a player's teleport request")),
            e("tptoggle",
                    u("", "Toggles teleport requests to you"),
                    u("<on|off>", "Allows or blocks teleport requests to you"),
                    u("<on|off> <player>", "Allows or blocks teleport requests to another player", "allium.tptoggle.others")),
            e("tpauto",
                    u("", "Toggles automatic acceptance of teleport requests"),
                    u("<on|off>", "Turns auto-accept for teleport requests on or off"),
                    u("<on|off> <player>", "Turns auto-accept on or off for another player", "allium.tpauto.others")),
            e("tpaall",
                    u("", "Sends a teleport-here request to every online player"),
                    u("<player>", "Sends a teleport-here request to every online player on behalf of another player", "allium.tpaall.others")),
            e("jump", u("", "Teleports you to the block you are looking at")),
            e("tp",
                    u("<player>", "Teleports you to a player"),
                    u("<player> <target>", "Teleports a player to another player", "allium.tp.others"),
                    u("<x> <y> <z> [yaw] [pitch] [world]", "Teleports you to coordinates", "allium.tp.position")),
            e("tpo",
                    u("<player>", "Teleports you to a player, bypassing /tptoggle"),
                    u("<player> <target>", "Teleports a player to another player, bypassing /tptoggle")),
            e("tpohere", u("<player>", "Teleports a player to you, bypassing /tptoggle")),
            e("there",
                    u("", "Teleports you to the block you are looking at"),
                    u("<players|selectors...>", "Sends players or selected entities there")),
            e("tphere",
                    u("<player>", "Teleports a player to you"),
                    u("<players|selectors...>", "Teleports several players or selected entities to you")),
            e("repair",
                    u("", "Repairs the item in your hand"),
                    u("all", "Repairs every damaged item in your inventory", "allium.repair.all")),
            e("speed",
                    u("<0-10|reset>", "Sets your walk or fly speed, whichever you are using"),
                    u("<walk|fly> <0-10|reset>", "Sets your walk or fly speed"),
                    u("<walk|fly> <0-10|reset> <player>", "Sets another player's walk or fly speed", "allium.speed.others")),
            e("scale",
                    u("<0-16>", "Sets your size"),
                    u("<0-16> <player>", "Sets another player's size", "allium.scale.others")),
            e("coords",
                    u("", "Shows your world, position and facing"),
                    u("<player>", "Shows another player's position", "allium.getpos.others")),
            e("compass", u("", "Shows the direction you are facing")),
            e("glow",
                    u("<color>", "Glows in a colour"),
                    u("rainbow", "Glows through the colours", "allium.glow.rainbow"),
                    u("off", "Stops glowing"),
                    u("spectator", "Shows your glow only while in spectator", "allium.gamemode.spectator"),
                    u("<color|rainbow|off> <player>", "Sets another player's glow", "allium.glow.others")),
            e("unrestrain",
                    u("", "Frees every restrained player"),
                    u("<player>", "Frees one player, restrained or carried")),
            e("recipe",
                    u("", "Shows how the item you hold is made"),
                    u("<item> [number]", "Shows how an item is made; the number picks one of several recipes")),
            e("potion",
                    u("", "Lists the potion effects you can apply"),
                    u("clear", "Clears all custom effects from the held potion"),
                    u("apply", "Applies the held potion's custom effects to you", "allium.potion.apply"),
                    u("effect:<effect> power:<1-256> duration:<seconds> [splash:<true|false>]",
                            "Adds a custom effect to the held potion")),
            e("firework",
                    u("color:<colors> [fade:<colors>] [shape:<shape>] [effect:<trail,twinkle>]",
                            "Adds an explosion effect to the held firework"),
                    u("power <0-4>", "Sets the held firework's flight power"),
                    u("clear", "Clears all effects from the held firework"),
                    u("fire [amount|aim]", "Launches copies of the held firework", "allium.firework.fire")),
            e("smite",
                    u("", "Strikes visual lightning where you are looking"),
                    u("<player>", "Strikes a player with visual lightning")),
            e("ping",
                    u("", "Shows your ping"),
                    u("<player>", "Shows another player's ping", "allium.ping.others")),
            e("ext",
                    u("", "Puts out the fire on you"),
                    u("<player>", "Puts out the fire on another player", "allium.ext.others")),
            e("nv",
                    u("", "Toggles night vision"),
                    u("<on|off>", "Turns night vision on or off"),
                    u("<on|off> <player>", "Turns night vision on or off for another player", "allium.nv.others")),
            e("more",
                    u("", "Fills the stack in your hand"),
                    u("<amount>", "Sets the size of the stack in your hand"),
                    u("<amount> <player>", "Sets the size of another player's held stack", "allium.more.others")),
            e("sudo",
                    u("<player> <command>", "Makes a player run a command as if they typed it"),
                    u("<player> c:<message>", "Makes a player say a message in chat"),
                    u("* <command|c:message>", "Does it for everyone online but you", "allium.sudo.multiple")),
            e("skull",
                    u("", "Gives you your own head"),
                    u("<owner>", "Gives you a player's head"),
                    u("<owner> <player>", "Gives another player a head", "allium.skull.others")),
            e("itemdb",
                    u("", "Inspects the item in your hand"),
                    u("<player>", "Inspects another player's held item", "allium.itemdb.others")),
            e("time",
                    u("", "Shows the time"),
                    u("set <time> [world|*]", "Sets the time, e.g. day, night or 6000", "allium.time.set"),
                    u("add <ticks> [world|*]", "Moves the time forward", "allium.time.add"),
                    u("pause [world|*]", "Pauses or resumes the time", "allium.time.pause")),
            e("day",
                    u("", "Sets your world to day"),
                    u("<world|*>", "Sets a world (or every world) to day")),
            e("night",
                    u("", "Sets your world to night"),
                    u("<world|*>", "Sets a world (or every world) to night")),
            e("ptime",
                    u("", "Shows your client time"),
                    u("list [player|*]", "Shows client time for you or online players"),
                    u("<time|@time> [player|*]", "Sets or freezes (@) client time, e.g. day, @17:30, 4pm, 4000ticks"),
                    u("reset [player|*]", "Resets client time back to the world clock")),
            e("pweather",
                    u("", "Shows your client weather"),
                    u("list [player|*]", "Shows client weather for you or online players"),
                    u("<sun|storm> [player|*]", "Sets client weather to sun or storm"),
                    u("reset [player|*]", "Resets client weather back to the world")),
            e("enchant",
                    u("<enchantment> <level>", "Enchants the item in your hand"),
                    u("<enchantment> 0", "Removes an enchantment from the item in your hand"),
                    u("<enchantment> <level> <player>", "Enchants another player's held item", "allium.enchant.others")),
            e("near",
                    u("", "Lists the players near you"),
                    u("<radius>", "Lists the players within a radius")),
            e("rtp",
                    u("", "Teleports you to a random safe spot in this world"),
                    u("<location|world>", "Teleports you to a random spot of a location or world"),
                    u("<location|world> <player>", "Sends another player to a random spot", "allium.rtp.others"),
                    u("biome <biome[,biome...]> [location]", "Teleports you to a random spot in one of those biomes", "allium.rtp.biome"),
                    u("info [location]", "Shows a location's centre, range, shape and heights"),
                    u("list", "Lists the random teleport locations"),
                    u("portal pos1", "Marks a portal's first corner at the block you look at", "allium.rtp.portal"),
                    u("portal pos2", "Marks a portal's second corner at the block you look at", "allium.rtp.portal"),
                    u("portal create <name> [location]", "Makes the marked box a portal to a random spot of a location", "allium.rtp.portal"),
                    u("portal remove <name>", "Deletes a portal", "allium.rtp.portal"),
                    u("portal list", "Lists the portals", "allium.rtp.portal")),
            e("settpr",
                    u("<location> center", "Centres the location where you stand", "allium.settpr"),
                    u("<location> minrange <blocks>", "Sets how close to the centre a spot may be", "allium.settpr"),
                    u("<location> maxrange <blocks>", "Sets how far from the centre a spot may be", "allium.settpr"),
                    u("<location> shape <square|circle>", "Searches a square or a circle", "allium.settpr"),
                    u("<location> miny <y|none>", "Sets the lowest landing height", "allium.settpr"),
                    u("<location> maxy <y|none>", "Sets the highest landing height (searches upward below it)", "allium.settpr"),
                    u("<location> world <world>", "Sets the location's world", "allium.settpr"),
                    u("<location> remove", "Deletes the location", "allium.settpr")),
            e("worth",
                    u("", "Shows what the item you hold sells for"),
                    u("hand [amount]", "Shows what the held item, or that many of it, sells for"),
                    u("<item> [amount]", "Shows what an item, or that many of it, sells for"),
                    u("inventory", "Shows what your whole inventory sells for"),
                    u("blocks", "Shows what the blocks in your inventory sell for")),
            e("sell",
                    u("hand [amount]", "Sells all items like the one you hold, or that many", "allium.sell.hand"),
                    u("<item> [amount]", "Sells all of an item, or that many (-10 keeps ten, 2s is two stacks)"),
                    u("inventory", "Sells everything sellable; repeat to confirm", "allium.sell.bulk"),
                    u("blocks", "Sells every sellable block; repeat to confirm", "allium.sell.bulk")),
            e("setworth",
                    u("<price>", "Sets the price of the item you hold", "allium.setworth"),
                    u("<item> <price>", "Sets an item's price; a negative price stops it selling", "allium.setworth")),
            e("report",
                    u("<player> <what happened>", "Reports a player to staff"),
                    u("<message>", "Reports anything else to staff")),
            e("escalate",
                    u("<target> <reason>", "Hands an issue about a player up to senior staff")),
            e("voucher",
                    u("give <player> <voucher> [amount]", "Gives a player vouchers (a voucher is a powertool named voucher_<name>)", "allium.voucher.give"),
                    u("list", "Lists the vouchers", "allium.voucher.give"),
                    u("reload", "Reloads the powertools, vouchers included", "allium.voucher.reload")),
            e("antioch", u("", "Throws primed TNT where you are looking and announces it")),
            e("fireball",
                    u("", "Throws a fireball where you are looking"),
                    u("<type> [speed]", "Throws a fireball, arrow, skull, egg, snowball, potion, trident or other projectile"),
                    u("[type] <speed> ride", "Throws it and rides it", "allium.fireball.ride")),
            e("beezooka", u("", "Throws a bee that explodes harmlessly")),
            e("kittycannon", u("", "Throws a kitten that explodes harmlessly")),
            e("nuke",
                    u("", "Rains TNT on every player online; it breaks no blocks"),
                    u("<player...>", "Rains TNT on those players")),
            e("explode",
                    u("[power]", "Drops an exploding fireball on you"),
                    u("<player> [power]", "Drops one on another player", "allium.explode.others")),
            e("creativemanager",
                    u("", "Opens the menu of groups and players", CM),
                    u("gui", "Opens the menu of groups and players", CM),
                    u("active", "Opens the menu on the players, online and offline", CM),
                    u("player <player> [edit]", "Opens a player's creative flags", CM),
                    u("player <player> list", "Lists the flags set on a player", CM),
                    u("player <player> check [flag]", "Shows whether flags apply to a player, and why", CM),
                    u("player <player> add <flag>", "Gives a player a creative flag", CM),
                    u("player <player> remove <flag>", "Removes a player's own creative flag", CM),
                    u("group <group> [edit]", "Opens a group's creative flags", CM),
                    u("group <group> list", "Lists the flags set on a group", CM),
                    u("group <group> check [flag]", "Shows whether flags apply to a group", CM),
                    u("group <group> add <flag>", "Gives a group a creative flag", CM),
                    u("group <group> remove <flag>", "Removes a creative flag from a group", CM)),
            e("powertool",
                    u("add [flags...] <action> [args...]", "Adds an action to the item in your hand", PT_EDIT),
                    u("set <index> [flags...] <action> [args...]", "Replaces action number <index> on a trigger", PT_EDIT),
                    u("remove [trigger] [index]", "Removes one action, or every action on a trigger", PT_EDIT),
                    u("clear", "Removes every action from the item in your hand"),
                    u("cooldown [--t <trigger>] <duration> [--scope player|item|global]",
                            "Sets a trigger's cooldown", PT_EDIT),
                    u("perm [--t <trigger>] <permission|none>",
                            "Sets the permission needed to use the tool or a trigger", PT_EDIT),
                    u("uses <max|unlimited> [--consume true|false] [--recharge <duration>]",
                            "Limits uses, with optional consume and recharge", PT_EDIT),
                    u("cancel [--t <trigger>] <true|false>",
                            "Cancels or allows the normal click action", PT_EDIT),
                    u("sneak [--t <trigger>] <any|require|disallow>",
                            "Requires or forbids sneaking", PT_EDIT),
                    u("hand [--t <trigger>] <main|off|both>",
                            "Chooses which hand the tool works in", PT_EDIT),
                    u("fish [--t on-fish] <any|state...>",
                            "Picks the fishing rod states an on-fish trigger fires on", PT_EDIT),
                    u("info [tool]", "Shows the item in your hand or a saved tool"),
                    u("save <name> [--overwrite]", "Saves the item in your hand to tools/<name>.yml", PT_SAVE),
                    u("delete <name>", "Deletes a saved tool", PT_SAVE),
                    u("enable <tool>", "Turns a tool on"),
                    u("disable <tool>", "Turns a tool off"),
                    u("bind <name>", "Puts a saved tool's actions on the item in your hand", "allium.powertool.bind"),
                    u("get <item> [amount]", "Gives you a saved tool", PT_GIVE),
                    u("give <player> <item> [amount]", "Gives a player a saved tool", PT_GIVE),
                    u("list [filter]", "Lists tools and whether they are on"),
                    u("toggle", "Turns powertools on or off for yourself", "allium.powertool.toggle"),
                    u("reload", "Reloads every tool and the powertools settings", "allium.powertool.reload"),
                    u("help <triggers|actions|placeholders>", "Lists the triggers, actions or placeholders you can use")),
            e("afk",
                    u("", "Toggles your AFK status"),
                    u("<message>", "Goes AFK with a message")),
            e("playtime",
                    u("", "Shows how long you have played and when you first joined"),
                    u("<player>", "Shows another player's playtime", "allium.playtime.others")),
            e("restore",
                    u("", "Browses your inventory snapshots"),
                    u("<player>", "Browses another player's inventory snapshots", "allium.restore.others")),
            e("rename",
                    u("<name>", "Renames the item in your hand; colors and gradients work"),
                    u("clear", "Removes the custom name from the item in your hand")),
            e("lore",
                    u("add <text>", "Adds a line to the lore of the item in your hand"),
                    u("set <line> <text>", "Replaces a lore line"),
                    u("insert <line> <text>", "Inserts a lore line before another"),
                    u("remove <line>", "Removes a lore line"),
                    u("clear", "Removes all lore"),
                    u("copy", "Copies the lore of the item in your hand"),
                    u("paste", "Replaces the lore of the item in your hand with the copied lore")),
            e("xp",
                    u("", "Shows your experience"),
                    u("<player>", "Shows another player's experience", "allium.xp.others"),
                    u("give <player> <amount>[L]", "Gives experience points, or levels with L (e.g. 5L)", "allium.xp.give"),
                    u("take <player> <amount>[L]", "Takes experience points, or levels with L", "allium.xp.take"),
                    u("set <player> <amount>[L]", "Sets experience points, or levels with L", "allium.xp.set"),
                    u("reset <player>", "Removes all of a player's experience", "allium.xp.set")),
            e("info",
                    u("", "Shows the server info pages"),
                    u("<chapter> [page]", "Shows a chapter of the info pages")),
            e("inform",
                    u("", "Shows your own info pages"),
                    u("<player> [chapter] [page]", "Shows a player their info pages")),
            e("customtext",
                    u("", "Shows the custom text index"),
                    u("<section> [page]", "Shows a section of the custom text")),
            e("motd",
                    u("", "Shows the message of the day"),
                    u("<section> [page]", "Shows a section of the message of the day")),
            e("broadcast", u("<message>", "Sends a message to everyone online; colours and click tags work")),
            e("broadcasts",
                    u("", "Shows the timed broadcasts and their settings"),
                    u("send <name>", "Sends one broadcast now"),
                    u("next", "Sends the next broadcast in the rotation now")),
            e("rules",
                    u("", "Shows the server rules"),
                    u("<chapter> [page]", "Shows a chapter of the rules")),
            e("tpall",
                    u("", "Teleports all online players to you, bypassing /tptoggle"),
                    u("<player>", "Teleports all online players to another player, bypassing /tptoggle")),
            e("spawnmob",
                    u("<mob>[:data] [amount]", "Spawns mobs where you are looking"),
                    u("<mob>[:data],<mount>[:data] [amount]", "Spawns stacked mobs", "allium.spawnmob.stack"),
                    u("<mob>[:data] <amount> <player>", "Spawns mobs at another player", "allium.spawnmob.others"))
    );

    /**
     * Returns the usages listed for a canonical command name, or an empty list when none are.
     */
    public static List<CommandUsage> of(String canonicalName) {
        // A null name is treated like an unknown command: it gets an empty, immutable list instead
        // of a NullPointerException from toLowerCase.
        if (canonicalName == null) return List.of();
        // Locale.ROOT keeps the lower-casing independent of the server's default locale, so a name
        // such as "HEAL" always finds the "heal" entry. Unknown names get an immutable empty list
        // rather than null, so callers can test isEmpty directly.
        return USAGES.getOrDefault(canonicalName.toLowerCase(Locale.ROOT), List.of());
    }

    /**
     * Chooses the usage lines a single command's page should show.
     *
     * <p>The list comes, in order of preference, from this register, from the spec's child nodes
     * and from what {@link #derive} reads off the usage string itself. A usage whose syntax matches
     * an entry exactly selects that entry; otherwise the list is narrowed by the literal words the
     * usage names, falling back to the whole list.
     */
    public static List<CommandUsage> select(CommandSpec spec, String usage) {
        // The hand-written register takes priority. Its lines carry descriptions, which the other
        // two sources leave empty.
        List<CommandUsage> all = of(spec.canonicalName());
        // Child nodes are only consulted when the register has no entry for the command. Their
        // lines carry permissions but empty descriptions.
        if (all.isEmpty()) all = fromChildren(spec);
        // With neither source, nothing is left to match against, so the lines are read straight
        // from the usage string. A null or blank usage falls back to the spec's own usage. Passing
        // null on to derive would give an empty list, while a blank string would give a single
        // line with empty syntax.
        if (all.isEmpty()) {
            return derive(usage != null && !usage.isBlank() ? usage : spec.selfUsage());
        }
        // The spec's own usage describes the whole command rather than one form of it, so it skips
        // exact matching and goes straight to narrowing. A null usage also skips this step, since
        // it names no syntax.
        if (usage != null && !usage.equals(spec.selfUsage())) {
            // Only the first alternative is compared, with its slash label removed. For example,
            // "/allium hide status | /allium hide reload" becomes "hide status", which equals one
            // entry's syntax exactly and selects just that line.
            String syntax = afterLabel(firstAlternative(usage));
            // The match ignores case, so a usage typed as "Hide Status" still picks the "hide
            // status" line. Several entries could share one syntax, so this keeps every match
            // rather than only the first.
            List<CommandUsage> exact = all.stream()
                    .filter(candidate -> candidate.syntax().equalsIgnoreCase(syntax))
                    .toList();
            // An exact hit returns only the matching lines and skips the looser narrowing below.
            if (!exact.isEmpty()) return exact;
        }
        // Narrowing keeps the lines whose literal prefix begins with the literal words the usage
        // names after its label. If the usage is null, its first alternative is the empty string,
        // which names no words, so the result is empty.
        List<CommandUsage> requested = narrow(all, usage);
        // When narrowing finds nothing, whether because no words were named or because none
        // matched, the page shows the command's full list rather than an empty one.
        return requested.isEmpty() ? all : requested;
    }

    /**
     * Extracts the lower-cased command name from a command string starting with a slash, or null
     * when it does not hold one. A {@code namespace:} prefix on the label is stripped.
     */
    public static String commandOf(String usage) {
        // A null string yields null, the same answer as for a string that is not a slash command.
        if (usage == null) return null;
        // Surrounding whitespace is trimmed first, so "  /heal" is still read as a command.
        String trimmed = usage.trim();
        // A lone "/" has no label, so it is rejected here. Strings without a leading slash are
        // plain text, not commands.
        if (!trimmed.startsWith("/") || trimmed.length() < 2) return null;
        // The label runs from just after the slash up to the first space, or to the end of the
        // string when there are no arguments.
        int space = trimmed.indexOf(' ');
        // Lower-casing with Locale.ROOT makes the result match the register's lower-case keys.
        // Note that "/ heal" has a space straight after the slash, so the label here is empty and
        // the method returns "" rather than null.
        String label = (space < 0 ? trimmed.substring(1) : trimmed.substring(1, space))
                .toLowerCase(Locale.ROOT);
        // Only the part after the last colon is kept. For example, "/minecraft:Give Steve" gives
        // the label "minecraft:give" and returns "give". With no colon, lastIndexOf returns -1, so
        // substring(0) keeps the whole label.
        return label.substring(label.lastIndexOf(':') + 1);
    }

    /**
     * The usages whose literal prefix begins with the literal words named in the command, or no
     * usages at all when the command names no literal words.
     */
    static List<CommandUsage> narrow(List<CommandUsage> usages, String command) {
        // These are the words the caller typed after the label, up to the first argument. They are
        // already lower case.
        List<String> typed = requestedLiterals(command);
        // A command that names no literal words gives no narrowing at all. select reads this empty
        // result as "show everything".
        if (typed.isEmpty()) return List.of();
        // A new mutable list is built, so the caller's list is never altered, and the surviving
        // usages keep their original order.
        List<CommandUsage> narrowed = new ArrayList<>();
        for (CommandUsage usage : usages) {
            // Each usage's leading literal words come from CommandUsage.literalPrefix. They are
            // compared with equals, so a match relies on that prefix being lower case like the
            // typed words.
            List<String> literals = usage.literalPrefix();
            // The size check must come first. subList would throw if the usage had fewer literal
            // words than were typed, so a shorter usage is simply skipped as a non-match.
            if (literals.size() >= typed.size()
                    && literals.subList(0, typed.size()).equals(typed)) {
                // A usage matches when its prefix starts with every typed word, in order. For
                // example, typing "log player" keeps a usage whose literal prefix is [log, player]
                // and drops one whose prefix is only [log].
                narrowed.add(usage);
            }
        }
        // The result may be empty if nothing matched. select then falls back to the full list.
        return narrowed;
    }

    /** The literal words a command names after its label, stopping at the first argument. */
    static List<String> requestedLiterals(String command) {
        // Only the first alternative is tokenised, so words after a " | " separator never affect
        // narrowing.
        List<String> words = CommandUsage.tokens(firstAlternative(command));
        List<String> literals = new ArrayList<>();
        // Index 0 is the command label, such as "/xray", so scanning starts with the word after
        // it.
        for (int i = 1; i < words.size(); i++) {
            String word = words.get(i);
            // Scanning stops at the first word CommandUsage.isArgument accepts, or at the first
            // word containing "|", such as "on|off". A choice between words is not a single
            // literal to narrow by, and nothing after it counts either.
            if (CommandUsage.isArgument(word) || word.contains("|")) break;
            // Words are lower-cased with Locale.ROOT, so "/Xray LOG" and "/xray log" ask for the
            // same lines.
            literals.add(word.toLowerCase(Locale.ROOT));
        }
        return literals;
    }

    /**
     * Derives one usage per {@code " | "} separated alternative in a raw usage string, or an empty
     * list when the string is null.
     */
    public static List<CommandUsage> derive(String usage) {
        // The result list is mutable and new on each call. Unlike the register's lists, callers
        // may change it.
        List<CommandUsage> result = new ArrayList<>();
        // A null usage gives an empty list. This is the only way derive returns no lines at all.
        if (usage == null) return result;
        // The pipe is escaped because split takes a regular expression. Spaces are required around
        // it, so a bare "|" inside an argument such as "<on|off>" is not treated as a separator. A
        // string without separators yields one part, and an empty string also yields one part, the
        // empty string.
        for (String part : usage.split(" \\| ")) {
            // Each alternative loses its slash label and gets an empty description, because a raw
            // usage string has no description text. For example, "/fly | /fly <player>" becomes
            // two lines with the syntaxes "" and "<player>".
            result.add(CommandUsage.of(afterLabel(part), ""));
        }
        return result;
    }

    /** Reads one usage per child node with a non-blank usage from a command's spec. */
    private static List<CommandUsage> fromChildren(CommandSpec spec) {
        // The lines are built in the order the spec lists its children.
        List<CommandUsage> result = new ArrayList<>();
        for (CommandNodeSpec child : spec.children()) {
            // Children with a null or blank usage are skipped, so a child with nothing to show
            // adds no empty line to the page.
            if (child.usage() != null && !child.usage().isBlank()) {
                // The child's permission node is carried onto the line, while the description is
                // left empty because the spec provides none. The label is stripped so the syntax
                // reads like the register's entries.
                result.add(CommandUsage.of(afterLabel(child.usage()), "", child.permissionNode()));
            }
        }
        return result;
    }

    /** The first of a usage string's {@code " | "} separated alternatives. */
    private static String firstAlternative(String usage) {
        // Null counts as the empty string here, which requestedLiterals then tokenises into no
        // words.
        if (usage == null) return "";
        // The search is for the spaced separator " | ", the same one derive splits on, so a pipe
        // inside "<on|off>" does not cut the string short.
        int bar = usage.indexOf(" | ");
        // With no separator the whole string is its own first alternative. Otherwise everything
        // from the first " | " on is dropped.
        return bar < 0 ? usage : usage.substring(0, bar);
    }

    /** Strips a leading command label from a usage, leaving the syntax that follows it. */
    static String afterLabel(String usage) {
        // Null becomes the empty string, so callers always get a non-null syntax back.
        String trimmed = usage == null ? "" : usage.trim();
        // Only a leading slash marks a label. Text without one, such as "hide status", is already
        // bare syntax and is returned trimmed.
        if (!trimmed.startsWith("/")) return trimmed;
        int space = trimmed.indexOf(' ');
        // A label with no space after it has no syntax, so "/heal" gives "". Otherwise the rest is
        // trimmed, so "/heal  <player>" gives "<player>". Only the first word is removed, so
        // "/allium hide status" gives "hide status".
        return space < 0 ? "" : trimmed.substring(space + 1).trim();
    }
}
