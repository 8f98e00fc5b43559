// Stand-in for github.scarsz.discordsrv.dependencies.json.JSONObject, written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.json;

public class JSONObject {
}
