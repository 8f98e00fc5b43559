// Stand-in for github.scarsz.discordsrv.dependencies.okhttp3.Callback, written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.okhttp3;

public interface Callback {
}
