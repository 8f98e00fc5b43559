/*
 * Tells whether a command's class replaces Bukkit's default permission test and, if it does,
 * whether that test rejects a sender. The class check uses reflection and is cached per class.
 */
package codes.castled.allium.hide;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/** Distinguishes Bukkit's string-based permission API from command-specific overrides. */
public final class BukkitCommandPermissions {
  private static final ClassValue<Boolean> CUSTOM_TEST =
      new ClassValue<Boolean>() {
        @Override
        protected Boolean computeValue(final Class<?> command) {
          try {
            return command
                    .getMethod("testPermissionSilent", CommandSender.class)
                    .getDeclaringClass()
                != Command.class;
          } catch (final NoSuchMethodException | SecurityException shouldNotHappen) {
            return false;
          }
        }
      };

  private BukkitCommandPermissions() {}

  /** True when the command's class overrides testPermissionSilent and that test denies the sender. */
  public static boolean nativeTestDenies(final Command command, final CommandSender sender) {
    // The cached check comes first, so testPermissionSilent is only called on classes that
    // override it.
    return CUSTOM_TEST.get(command.getClass()) && !command.testPermissionSilent(sender);
  }
}
