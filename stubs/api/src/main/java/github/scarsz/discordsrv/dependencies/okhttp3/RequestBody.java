// Stand-in for github.scarsz.discordsrv.dependencies.okhttp3.RequestBody, written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.okhttp3;

public class RequestBody {
}
