package org.ralrario.zookeeper.curator;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.leader.CancelLeadershipException;

/**
 * Receives the leadership and connection events of a {@link XapLeaderSelector}. The leadership
 * callbacks run on the selector's single callback thread, the connection callbacks on the thread
 * that delivers the state change.
 */
public abstract class XapLeaderSelectorListener {

    /**
     * Appended after a dot to the selector's logger name when non-null.
     */
    public String getLoggerSuffix() {
        return null;
    }

    /**
     * Returning normally keeps leadership until the term is interrupted; throwing
     * {@link CancelLeadershipException} refuses it.
     */
    public void onLeadershipOffered(XapLeaderSelector container) throws Exception {
    }

    public void onLeadershipLost(XapLeaderSelector container) {
    }

    public void onConnected(XapLeaderSelector container, CuratorFramework client) {
    }

    public void onConnectionSuspended(XapLeaderSelector container, CuratorFramework client) {
    }

    /**
     * The selector does not cancel leadership on a connection state by itself, so a lost session
     * ends the current term here; the selector then re-enters the election.
     */
    public void onConnectionLost(XapLeaderSelector container, CuratorFramework client) {
        container.interruptLeadership();
    }

    /**
     * The connection came back on the same session, so leadership is kept.
     */
    public void onConnectionResumed(XapLeaderSelector container, CuratorFramework client) {
    }

    public void onReconnected(XapLeaderSelector container, CuratorFramework client) {
    }

    public void onReadOnly(XapLeaderSelector container, CuratorFramework client) {
    }
}
