// Stand-in for github.scarsz.discordsrv.util.MessageUtil, written from the plug-in's calls.
package github.scarsz.discordsrv.util;

public class MessageUtil {
}
