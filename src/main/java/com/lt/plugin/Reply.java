package com.lt.plugin;

/** The host's way back to whoever called a plug-in method. */
public interface Reply {
    /**
     * The result is text; AppList replies with a JSON array of apps.
     */
    void reply(String result);
}
