// Stand-in for github.scarsz.discordsrv.dependencies.okhttp3.Call (OkHttp bundled in DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.okhttp3;

// One prepared request; enqueue runs it in the background and reports to the callback.
public interface Call {
    void enqueue(Callback responseCallback);
}
