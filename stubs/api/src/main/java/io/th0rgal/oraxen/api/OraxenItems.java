// Stand-in for io.th0rgal.oraxen.api.OraxenItems, written from the plug-in's calls.
package io.th0rgal.oraxen.api;

public class OraxenItems {
}
