// Stand-in for github.scarsz.discordsrv.api.Subscribe, written from the plug-in's calls.
package github.scarsz.discordsrv.api;

public @interface Subscribe {
}
