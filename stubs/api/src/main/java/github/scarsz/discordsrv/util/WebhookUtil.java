// Stand-in for github.scarsz.discordsrv.util.WebhookUtil, written from the plug-in's calls.
package github.scarsz.discordsrv.util;

public class WebhookUtil {
}
