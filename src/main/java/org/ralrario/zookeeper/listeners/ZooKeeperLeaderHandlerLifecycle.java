package org.ralrario.zookeeper.listeners;

/**
 * Lifecycle of a ZooKeeper based leader-selector handler.
 *
 */
public interface ZooKeeperLeaderHandlerLifecycle {

    public void start();

    public void stop();

    /**
     * Reports whether the elected leader is this participant, once one exists.
     */
    public boolean awaitLeader();

    public boolean hasLeadership();

}
