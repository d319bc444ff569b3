/*
 * Stand-in for outside code of the code's maker that cannot be had here: the one constant that the
 * leader-selector handler reads.
 */
package com.j_spaces.core;

public class Constants {

    public static final class LeaderSelector {
        /**
         * Default of the handler's retry-timeout property, in milliseconds, as a String because it
         * is passed to System.getProperty.
         */
        public static final String RETRY_TIMEOUT_DEFAULT = "60000";
    }
}
