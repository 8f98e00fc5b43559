// Stand-in for github.scarsz.discordsrv.dependencies.jda.api.requests.RestAction (JDA bundled in DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.jda.api.requests;

import java.util.function.Consumer;

// A Discord request; queue sends it asynchronously and reports the result to one of the callbacks.
public interface RestAction<T> {
    void queue(Consumer<? super T> success, Consumer<? super Throwable> failure);
}
