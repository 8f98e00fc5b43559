// Stand-in for github.scarsz.discordsrv.dependencies.okhttp3.Callback (OkHttp bundled in DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.okhttp3;

import java.io.IOException;

public interface Callback {
    // The request could not be carried out: no connection, a timeout or a cancelled call.
    void onFailure(Call call, IOException e);

    // The server answered, with any status code; the callback must close the response.
    void onResponse(Call call, Response response) throws IOException;
}
