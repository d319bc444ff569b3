/*
 * Stand-in for outside code of the code's maker that cannot be had here: builds znode paths, with
 * only the member that the leader-selector handler calls.
 */
package com.gigaspaces.internal.zookeeper;

public class ZNodePathFactory {

    /**
     * Joins the elements into one absolute znode path, e.g. ("managers", "gsm") gives
     * "/managers/gsm".
     */
    public static String path(String... elements) {
        return "/" + String.join("/", elements);
    }
}
