// Stand-in for github.scarsz.discordsrv.util.PlaceholderUtil, written from the plug-in's calls.
package github.scarsz.discordsrv.util;

public class PlaceholderUtil {
}
