package org.ralrario.zookeeper.curator;

import java.io.IOException;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryUntilElapsed;

/**
 * Creates the ZooKeeper clients of the leader selectors.
 */
public class CuratorClient {

    /**
     * System property holding the ZooKeeper servers to connect to, as a comma-separated list of
     * host:port.
     */
    public static final String SERVERS_PROPERTY = "com.gs.zookeeper.servers";

    /**
     * Returns a started client of the servers named by {@link #SERVERS_PROPERTY} (default
     * localhost:2181). Failed operations are retried every retryIntervalMs until retryTimeoutMs
     * has elapsed.
     */
    public static CuratorFramework create(int sessionTimeoutMs, int connectionTimeoutMs,
            int retryTimeoutMs, int retryIntervalMs) throws IOException {
        CuratorFramework client = CuratorFrameworkFactory.newClient(
                System.getProperty(SERVERS_PROPERTY, "localhost:2181"),
                sessionTimeoutMs,
                connectionTimeoutMs,
                new RetryUntilElapsed(retryTimeoutMs, retryIntervalMs));
        client.start();
        return client;
    }
}
