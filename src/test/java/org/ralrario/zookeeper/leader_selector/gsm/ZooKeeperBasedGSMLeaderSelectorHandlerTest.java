/*
 * Checks the GSM leader-selector handler end to end against a TestingServer. Each test wraps a
 * Manager, whose tryTakeLeadership always returns true and records "take" and whose
 * relinquishLeadership records "relinquish", in a handler, starts it and reads the events in
 * order. Each handler is added to started before it starts, so stopAll stops it before the server
 * closes even if the test fails midway.
 */
package org.ralrario.zookeeper.leader_selector.gsm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.ralrario.zookeeper.curator.CuratorClient;
import org.ralrario.zookeeper.listeners.LeadershipListener;

class ZooKeeperBasedGSMLeaderSelectorHandlerTest {

    /**
     * Session timeout in milliseconds; the session-loss test shortens it to 2000 so that stopping
     * the server expires the session quickly.
     */
    private static final String SESSION_TIMEOUT = "com.gs.manager.leader-election.zookeeper.session-timeout";

    private TestingServer server;
    private final List<ZooKeeperBasedGSMLeaderSelectorHandler> started = new ArrayList<>();

    @BeforeEach
    void startServer() throws Exception {
        server = new TestingServer();
        System.setProperty(CuratorClient.SERVERS_PROPERTY, server.getConnectString());
    }

    @AfterEach
    void stopAll() throws Exception {
        started.forEach(ZooKeeperBasedGSMLeaderSelectorHandler::stop);
        server.close();
        System.clearProperty(SESSION_TIMEOUT);
    }

    @Test
    void electsExactlyOneLeader() throws Exception {
        Manager first = new Manager("gsm-1");
        Manager second = new Manager("gsm-2");
        ZooKeeperBasedGSMLeaderSelectorHandler firstHandler = start(first);
        ZooKeeperBasedGSMLeaderSelectorHandler secondHandler = start(second);

        boolean firstLeads = firstHandler.awaitLeader();
        // Exactly one of the two handlers must report leadership.
        assertNotEquals(firstLeads, secondHandler.awaitLeader());
        Manager leader = firstLeads ? first : second;
        Manager follower = firstLeads ? second : first;
        assertEquals("take", leader.next());
        assertTrue((firstLeads ? firstHandler : secondHandler).hasLeadership());
        assertFalse((firstLeads ? secondHandler : firstHandler).hasLeadership());
        // The follower must see no "take" within 500 ms.
        assertNull(follower.events.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    void failsOverWhenTheLeaderStops() throws Exception {
        Manager first = new Manager("gsm-1");
        ZooKeeperBasedGSMLeaderSelectorHandler firstHandler = start(first);
        assertEquals("take", first.next());
        Manager second = new Manager("gsm-2");
        ZooKeeperBasedGSMLeaderSelectorHandler secondHandler = start(second);
        // "gsm-2" joined after "gsm-1" took leadership, so it must not lead.
        assertFalse(secondHandler.awaitLeader());

        // Removed so stopAll does not stop it twice.
        started.remove(firstHandler);
        firstHandler.stop();
        assertEquals("take", second.next());
        assertTrue(secondHandler.awaitLeader());
        // A closed selector does not notify its listener of the term it ended.
        assertNull(first.events.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    void relinquishesLeadershipWhenTheSessionIsLost() throws Exception {
        System.setProperty(SESSION_TIMEOUT, "2000");
        Manager manager = new Manager("gsm-1");
        start(manager);
        assertEquals("take", manager.next());

        server.stop();
        // With the server down past the 2000 ms session timeout the session is lost and leadership
        // is given up; once the server is back, the manager takes it again.
        assertEquals("relinquish", manager.next());
        server.restart();
        assertEquals("take", manager.next());
    }

    @Test
    void awaitLeaderStopsWhenInterrupted() throws Exception {
        // Never started, so awaitLeader has no leader to report and only the interrupt can end the
        // wait.
        ZooKeeperBasedGSMLeaderSelectorHandler handler = new ZooKeeperBasedGSMLeaderSelectorHandler(new Manager("gsm-1"));
        List<Boolean> interrupted = new ArrayList<>();
        Thread waiter = new Thread(() -> {
            handler.awaitLeader();
            interrupted.add(Thread.currentThread().isInterrupted());
        });
        // Daemon, so a waiter that never returns cannot keep the JVM alive.
        waiter.setDaemon(true);
        waiter.start();
        Thread.sleep(500);
        waiter.interrupt();
        waiter.join(5000);
        assertFalse(waiter.isAlive(), "awaitLeader kept waiting after an interrupt");
        // The result is read only after join, which makes the waiter's write visible; true means
        // awaitLeader kept the interrupt flag set.
        assertEquals(List.of(true), interrupted);
        // Started only so that stopAll can close it.
        start(handler);
    }

    private ZooKeeperBasedGSMLeaderSelectorHandler start(Manager manager) {
        return start(new ZooKeeperBasedGSMLeaderSelectorHandler(manager));
    }

    /**
     * Registers before starting, so a handler whose start throws is still stopped.
     */
    private ZooKeeperBasedGSMLeaderSelectorHandler start(ZooKeeperBasedGSMLeaderSelectorHandler handler) {
        started.add(handler);
        handler.start();
        return handler;
    }

    private static class Manager implements LeadershipListener {
        private final String id;
        private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        Manager(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public boolean tryTakeLeadership() {
            events.add("take");
            // Always accepts, so whichever manager is offered leadership takes it.
            return true;
        }

        @Override
        public void relinquishLeadership() {
            events.add("relinquish");
        }

        String next() throws InterruptedException {
            // Bounded at 20 s so a missing event fails the test instead of hanging.
            String event = events.poll(20, TimeUnit.SECONDS);
            assertTrue(event != null, id + " got no leadership event");
            return event;
        }
    }
}
