package com.lt.plugin;

/**
 * A plug-in whose public methods taking (JSONObject, PluginActivity, Reply) the host calls by
 * name.
 */
public interface PluginHandler {
}
