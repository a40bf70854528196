// Stand-in for the host platform: marker of plug-in classes.
package kd.sdk.plugin;

public interface Plugin {
}
