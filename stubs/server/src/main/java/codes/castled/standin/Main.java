// Stand-in for the Paper server's launcher: java -jar allium-standin-server.jar <server-folder>; standard input is the console.
package codes.castled.standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        // The first argument is taken as the server folder, unlike Paper's launcher, which parses
        // named options such as --nogui.
        Path folder = Path.of(args.length > 0 ? args[0] : ".");
        StandInServer.mkdirs(folder);
        StandInServer server = StandInServer.start(folder);
        if (System.getProperty("standin.gaps") != null) Gaps.print(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.isRunning() && (line = in.readLine()) != null) {
            if (line.isBlank()) continue;
            server.print("> " + line);
            try { server.console(line); } catch (RuntimeException e) { server.print("(error) " + e); }
        }
        server.stop();
        System.exit(0);
    }
}
