/*
 * Dispatches one handler across several travel commands by branching on the spec's canonical name
 * and the argument count, then passes the work to the travel service. Console senders can only use
 * warpinfo and the two-argument warp form, and every other path needs a player. A bare home,
 * homes, warp or warps first tries a registered settings screen and falls back to text handling
 * when no screen opens. A name containing "warp" selects warp behaviour, a "set" or "del" prefix
 * selects set or delete, and an "owner:name" argument routes to the other-player variants.
 */
package codes.castled.allium.command.travel;

import codes.castled.allium.api.SettingsPresentation;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.message.Messages;
import codes.castled.allium.travel.TravelService;

import org.bukkit.entity.Player;

/**
 * Runs the travel command family described by its {@link CommandSpec}.
 */
public final class TravelCommand implements SpecCommandHandler {
    private final TravelService service;
    private final CommandSpec spec;

    public TravelCommand(TravelService service, CommandSpec spec) {
        this.service = service;
        this.spec = spec;
    }

    @Override
    public CommandSpec spec() {
        return spec;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        String name = spec.canonicalName();
        String[] arguments = context.args();
        if (name.equals("warpinfo")) {
            if (arguments.length != 1) {
                context.sendInvalidArgs(spec.selfUsage());
                return;
            }
            service.warpInfo(context.sender(), arguments[0]);
            return;
        }
        // Handled before the player check, so the console can use the two-argument form; both
        // arguments go to warpOther in the order typed.
        if (name.equals("warp") && arguments.length == 2) {
            service.warpOther(context.sender(), arguments[0], arguments[1]);
            return;
        }
        if (!(context.sender() instanceof Player player)) {
            context.plugin().getMessageManager().send(context.sender(), Messages.PLAYER_ONLY);
            return;
        }

        // This is a substring test, so warp, warps, setwarp and delwarp all count as warp
        // commands; warpinfo has already returned above.
        boolean warp = name.contains("warp");
        if (arguments.length == 0 && (name.equals("home") || name.equals("homes")
                || name.equals("warp") || name.equals("warps"))) {
            SettingsPresentation presentation = context.plugin().getServer().getServicesManager()
                    .load(SettingsPresentation.class);
            // Returns only when a screen actually opened; if no service is registered or open
            // returns false, control falls through, so /homes then lists homes as text.
            if (presentation != null && presentation.open(player, warp
                    ? SettingsPresentation.Screen.WARPS : SettingsPresentation.Screen.HOMES)) {
                return;
            }
        }
        if (name.equals("bed")) {
            if (arguments.length != 0) {
                context.sendInvalidArgs(spec.selfUsage());
                return;
            }
            service.bed(player);
            return;
        }
        if (name.equals("renamehome")) {
            if (arguments.length != 2) {
                context.sendInvalidArgs(spec.selfUsage());
                return;
            }
            // indexOf > 0 needs a nonempty owner before the colon, so ":base" is treated as a
            // plain home name; the split limit of 2 keeps later colons, so "alex:a:b" gives owner
            // "alex" and home "a:b".
            if (arguments[0].indexOf(':') > 0) {
                String[] parts = arguments[0].split(":", 2);
                service.renameOther(player, parts[0], parts[1], arguments[1]);
            } else {
                service.rename(player, arguments[0], arguments[1]);
            }
            return;
        }
        if (name.equals("homes") || name.equals("warps")) {
            // Only homes accepts a single argument, a player name; warps with any argument is
            // rejected.
            if (!warp && arguments.length == 1) {
                service.listOther(player, arguments[0]);
                return;
            }
            if (arguments.length != 0) {
                context.sendInvalidArgs(spec.selfUsage());
                return;
            }
            service.list(player, warp);
            return;
        }
        if ((name.equals("home") || name.equals("delhome"))
                && arguments.length == 1 && arguments[0].indexOf(':') > 0) {
            String[] parts = arguments[0].split(":", 2);
            if (name.equals("home")) {
                service.useOther(player, parts[0], parts[1]);
            } else {
                service.deleteOther(player, parts[0], parts[1]);
            }
            return;
        }

        boolean setName = name.startsWith("set");
        // Set commands allow two arguments, and the second must be "confirm" in any case; warp
        // commands always need a name. For example, /sethome base confirm passes with confirm
        // true, while /home a b fails because its limit is 1.
        if (arguments.length > (setName ? 2 : 1)
                || (warp && arguments.length == 0)
                || arguments.length == 2 && !arguments[1].equalsIgnoreCase("confirm")) {
            context.sendInvalidArgs(spec.selfUsage());
            return;
        }
        // With no argument the reference defaults to "home"; warp commands never reach here
        // without an argument.
        String reference = arguments.length == 0 ? "home" : arguments[0];
        if (setName) {
            service.set(player, reference, warp, arguments.length == 2);
        } else if (name.startsWith("del")) {
            service.delete(player, reference, warp);
        } else {
            service.use(player, reference, warp);
        }
    }
}
