/*
 * Enters a GSM manager into a ZooKeeper leader election through Curator. The constructor builds a
 * Curator client from timeouts read from system properties. It then creates a leader selector on
 * the managers/gsm/leader-election/participants path, registered under the listener's id. An inner
 * adapter forwards leadership offered or lost to the LeadershipListener. start joins the election,
 * stop closes the selector before the client it runs on, and awaitLeader and hasLeadership query
 * the selector's view of the leader.
 */
package org.ralrario.zookeeper.leader_selector.gsm;

import com.gigaspaces.internal.zookeeper.ZNodePathFactory;
import com.j_spaces.core.Constants;

import java.io.IOException;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.leader.Participant;
import org.apache.curator.utils.CloseableUtils;
import org.ralrario.zookeeper.curator.CuratorClient;
import org.ralrario.zookeeper.curator.XapLeaderSelector;
import org.ralrario.zookeeper.curator.XapLeaderSelectorListener;
import org.ralrario.zookeeper.listeners.LeadershipListener;
import org.ralrario.zookeeper.listeners.ZooKeeperLeaderHandlerLifecycle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ZooKeeper based leader-selector.
 *
 */
public class ZooKeeperBasedGSMLeaderSelectorHandler implements
        ZooKeeperLeaderHandlerLifecycle {
    /**
     * System property names read only in the constructor; when unset, session timeout defaults to
     * 15000, connection timeout to 5000, retry interval to 100, and retry timeout to a shared
     * constant.
     */
    private static final String CONNECTION_TIMEOUT = "com.gs.manager.leader-election.zookeeper.connection-timeout";
    private static final String SESSION_TIMEOUT = "com.gs.manager.leader-election.zookeeper.session-timeout";
    private static final String RETRY_TIMEOUT = "com.gs.manager.leader-election.zookeeper.retry-timeout";
    private static final String RETRY_INTERVAL = "com.gs.manager.leader-election.zookeeper.retry-interval";

    /**
     * Named with the listener's id, so each participant logs under its own category.
     */
    private final Logger logger;
    private final CuratorFramework client;
    private final XapLeaderSelector leaderSelector;

    public ZooKeeperBasedGSMLeaderSelectorHandler(LeadershipListener leadershipListener) {
        String loggerName = "com.gigaspaces.zookeeper.leader-selector.gsm."
                + leadershipListener.getId();
        this.logger = LoggerFactory.getLogger(loggerName);

        // Get client.
        try {
            // A non-numeric property value makes Integer.valueOf throw NumberFormatException,
            // which is not caught here and escapes the constructor; only IOException from create
            // is wrapped.
            this.client = CuratorClient
                    .create(Integer.valueOf(System.getProperty(SESSION_TIMEOUT, "15000")),
                            Integer.valueOf(System.getProperty(CONNECTION_TIMEOUT, "5000")),
                            Integer.valueOf(System.getProperty(RETRY_TIMEOUT,
                                    Constants.LeaderSelector.RETRY_TIMEOUT_DEFAULT)),
                            Integer.valueOf(System.getProperty(RETRY_INTERVAL, "100")));
        } catch (IOException e) {
            // Wrapped unchecked so the constructor declares no checked exception.
            throw new IllegalStateException("Failed to initialize Curator Client", e);
        }

        // Get leader selector.
        String leaderSelectorPath = ZNodePathFactory.path("managers", "gsm",
                "leader-election", "participants");
        ListenerAdapter listenerAdapter = new ListenerAdapter(leadershipListener);
        // The listener's id becomes the selector's id, which awaitLeader compares with the elected
        // leader's id.
        this.leaderSelector = new XapLeaderSelector(
                this.client,
                leaderSelectorPath,
                leadershipListener.getId(),
                listenerAdapter);
    }

    /**
     * Starts the selector so this participant joins the election; the adapter's callbacks are
     * driven by the selector.
     */
    @Override
    public void start() {
        this.logger.info("Started");

        // Start leader selector.
        this.leaderSelector.start();
    }

    @Override
    public void stop() {
        // Close leader selector.
        this.logger.info("Close leader selector");
        // The selector is closed first because it runs on the client; closeQuietly swallows close
        // failures, so the client close and the final log still run.
        CloseableUtils.closeQuietly(this.leaderSelector);

        // Close client.
        this.logger.info("Close ZooKeeper client");
        CloseableUtils.closeQuietly(this.client);

        this.logger.info("Stopped");
    }

    @Override
    public boolean awaitLeader() {
        // Blocks until some participant is leader, with no timeout. An interrupt ends the wait with
        // false and the interrupt flag restored; any other exception is logged at debug level and
        // the check is retried at once.
        while (true) {
            try {
                // If a leader exists, return whether it is this participant.
                Participant leader = getLeaderIfExists();
                if (leader != null) {
                    // Returns as soon as any leader exists: with selector id "gsm-1" and leader
                    // "gsm-2" this is false, and with leader "gsm-1" it is true.
                    return leader.getId().equals(leaderSelector.getId());
                }
                // Otherwise, no leader was elected. Wait a bit before trying
                // again.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Gives the same result as when another participant leads.
                return false;
            } catch (Exception e) {
                logger.debug("Error while awaiting to find a leader", e);
            }
        }
    }

    @Override
    public boolean hasLeadership() {
        // Delegates to the selector without blocking, unlike awaitLeader.
        return this.leaderSelector.hasLeadership();
    }

    private Participant getLeaderIfExists() throws Exception {
        return this.leaderSelector.getLeaderIfExists();
    }

    /**
     * Bridges selector callbacks to the LeadershipListener given to the constructor.
     */
    private class ListenerAdapter extends XapLeaderSelectorListener {
        private final LeadershipListener listener;

        public ListenerAdapter(LeadershipListener listener) {
            this.listener = listener;
        }

        @Override
        public String getLoggerSuffix() {
            return "gsm." + listener.getId();
        }

        @Override
        public void onLeadershipOffered(XapLeaderSelector container) throws Exception {
            // The base class handles the offer before the listener is asked to take leadership.
            super.onLeadershipOffered(container);
            listener.tryTakeLeadership();
        }

        @Override
        public void onLeadershipLost(XapLeaderSelector container) {
            super.onLeadershipLost(container);
            listener.relinquishLeadership();
        }
    }
}
