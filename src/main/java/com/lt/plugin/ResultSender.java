/*
 * Passes the result text straight to the given Reply.
 */
package com.lt.plugin;

public final class ResultSender {
    public static void send(String result, Reply reply) {
        reply.reply(result);
    }
}
