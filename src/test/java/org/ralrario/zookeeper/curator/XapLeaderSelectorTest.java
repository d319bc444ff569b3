/*
 * Runs the leader selector against an in-process ZooKeeper TestingServer. Each test builds
 * selectors through start, which creates a client with CuratorClient after the server's connect
 * string is set as a system property, and listens with a Recorder whose callbacks land in a
 * blocking queue that the test reads in order with next. Offers can be scripted per term by
 * queuing Callables that throw, hang or block on the shared release latch. stopAll opens that
 * latch before closing anything, so no blocked offer outlives its test.
 */
package org.ralrario.zookeeper.curator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.leader.CancelLeadershipException;
import org.apache.curator.test.TestingServer;
import org.apache.curator.utils.CloseableUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class XapLeaderSelectorTest {

    /**
     * Offer-duration threshold in milliseconds; hungOfferIsInterruptedDirectlyAtTheThreshold sets
     * it to 1000 and expects interrupts to be timed against it.
     */
    private static final String INTERRUPT_THRESHOLD = "com.gs.zookeeper.leader-offer.interrupt-threshold";

    private TestingServer server;
    private final List<CuratorFramework> clients = new ArrayList<>();
    private final List<XapLeaderSelector> selectors = new ArrayList<>();
    /**
     * Shared by every blockUntilReleased offer of one test; once counted down it stays open, so
     * later awaits return at once.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @BeforeEach
    void startServer() throws Exception {
        server = new TestingServer();
        // Must be set before start creates a client, because CuratorClient.create reads it on each
        // call and otherwise falls back to localhost:2181.
        System.setProperty(CuratorClient.SERVERS_PROPERTY, server.getConnectString());
    }

    @AfterEach
    void stopAll() throws Exception {
        // Opened before closing, because blockUntilReleased ignores interrupts and its thread
        // would otherwise stay blocked.
        release.countDown();
        // Selectors close before the clients they use; closeQuietly swallows failures, so one
        // failed close does not skip the rest.
        selectors.forEach(CloseableUtils::closeQuietly);
        clients.forEach(CloseableUtils::closeQuietly);
        server.close();
        // Cleared so that the next test runs with the defaults.
        System.clearProperty(INTERRUPT_THRESHOLD);
        System.clearProperty(XapLeaderSelector.CLOSE_TIMEOUT_PROPERTY);
    }

    @Test
    void interruptLeadershipEndsTheTermAndRequeues() throws Exception {
        Recorder first = new Recorder();
        XapLeaderSelector firstSelector = start("a", first);
        assertEquals("offered", first.next());
        Recorder second = new Recorder();
        XapLeaderSelector secondSelector = start("b", second);
        // Waits until "b" is registered in the election; if a's term ended before that, the next
        // offer could go back to "a".
        waitFor(() -> firstSelector.getLeaderSelector().getParticipants().size() == 2);

        firstSelector.interruptLeadership();
        assertEquals("lost", first.next());
        assertEquals("offered", second.next());
        // A null session id shows the first term is fully over, so interrupting "b" hands
        // leadership back to "a".
        waitFor(() -> firstSelector.getLeadershipSessionId() == null);

        secondSelector.interruptLeadership();
        assertEquals("offered", first.next());
    }

    @Test
    void refusedOfferEndsTheTermWithoutLostAndFailedOfferWithLost() throws Exception {
        Recorder recorder = new Recorder();
        recorder.offers.add(() -> {
            throw new CancelLeadershipException("refused");
        });
        recorder.offers.add(() -> {
            throw new IllegalStateException("failed");
        });
        start("a", recorder);
        // Trace: the first offer throws CancelLeadershipException and yields no "lost"; the second
        // throws IllegalStateException and is followed by "lost"; the third finds offers empty and
        // accepts.
        assertEquals(List.of("offered", "offered", "lost", "offered"),
                List.of(recorder.next(), recorder.next(), recorder.next(), recorder.next()));
    }

    @Test
    void hungOfferIsInterruptedDirectlyAtTheThreshold() throws Exception {
        System.setProperty(INTERRUPT_THRESHOLD, "1000");
        Recorder recorder = new Recorder();
        BlockingQueue<Long> hungForMs = new LinkedBlockingQueue<>();
        Callable<Void> hang = () -> {
            long start = System.nanoTime();
            try {
                Thread.sleep(60_000);
            } finally {
                hungForMs.add(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
            }
            return null;
        };
        recorder.offers.add(hang);
        recorder.offers.add(hang);
        XapLeaderSelector selector = start("a", recorder);

        // Past the threshold: interrupted at once.
        assertEquals("offered", recorder.next());
        // Interrupting only after the running offer passes the 1000 ms threshold exercises the
        // direct-interrupt path.
        waitFor(() -> selector.getOfferDuration() >= 1000);
        long asked = System.nanoTime();
        selector.interruptLeadership();
        assertNotNull(hungForMs.poll(5, TimeUnit.SECONDS));
        // The hung offer must stop within 500 ms of the request.
        assertTrue(System.nanoTime() - asked < TimeUnit.MILLISECONDS.toNanos(500));
        assertEquals("lost", recorder.next());

        // Before the threshold: interrupted when it elapses.
        assertEquals("offered", recorder.next());
        // Requested right after the offer starts, so below the threshold; 950 leaves 50 ms of
        // timing slack against the 1000 ms threshold.
        selector.interruptLeadership();
        long hungFor = hungForMs.poll(5, TimeUnit.SECONDS);
        assertTrue(hungFor >= 950, "interrupted after " + hungFor + "ms");
        assertEquals("lost", recorder.next());
        assertEquals("offered", recorder.next());
        // The third offer finds no scripted behaviour and accepts at once, after which the
        // reported duration drops back to 0.
        waitFor(() -> selector.getOfferDuration() == 0);
    }

    @Test
    void staleQueuedInterruptDoesNotEndTheNextTerm() throws Exception {
        Recorder recorder = new Recorder();
        // Ignores interrupts, so the first offer keeps running while both interrupts are issued.
        recorder.offers.add(this::blockUntilReleased);
        XapLeaderSelector selector = start("a", recorder);
        assertEquals("offered", recorder.next());
        // Queued behind the running offer, for the first term.
        selector.interruptLeadership();
        // The term ends without the offer: its thread waits 5 s for the offer, then goes on.
        selector.getLeaderSelector().interruptLeadership();
        // The semaphore is first freed by the ended term, then taken again by the next term.
        waitFor(() -> !selector.isLeadershipSemaphoreTaken());
        waitFor(selector::isLeadershipSemaphoreTaken);

        release.countDown();
        assertEquals("lost", recorder.next());
        assertEquals("offered", recorder.next());
        // No further events within 500 ms and a kept session id show that the interrupt queued for
        // the first term did not end the second.
        assertNull(recorder.events.poll(500, TimeUnit.MILLISECONDS));
        assertNotNull(selector.getLeadershipSessionId());
    }

    @Test
    void suspendedConnectionResumedOnTheSameSessionKeepsLeadership() throws Exception {
        Recorder recorder = new Recorder();
        XapLeaderSelector selector = start("a", recorder);
        assertEquals("offered", recorder.next());

        // Stopping the server suspends the connection; restarting it well inside the 15000 ms
        // session timeout resumes the same session rather than losing it.
        server.stop();
        assertEquals("suspended", recorder.next());
        server.restart();
        assertEquals("resumed", recorder.next());
        assertTrue(selector.hasLeadership());
        assertNull(recorder.events.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    void closeWaitsForTheLeadershipThreadWithinTheTimeout() throws Exception {
        // Close timeout of 500 ms; the bounds at 260 allow 50 ms of slack below it.
        System.setProperty(XapLeaderSelector.CLOSE_TIMEOUT_PROPERTY, "500");
        Recorder recorder = new Recorder();
        recorder.offers.add(this::blockUntilReleased);
        XapLeaderSelector selector = start("a", recorder);
        assertEquals("offered", recorder.next());

        long start = System.nanoTime();
        // Removed so stopAll does not close it a second time.
        selectors.remove(selector);
        selector.close();
        long closedInMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        assertTrue(closedInMs >= 450 && closedInMs < 4000, "closed in " + closedInMs + "ms");

        Thread.currentThread().interrupt();
        // The offer is still blocked, so the wait fails; the assertion at 264 also checks that the
        // interrupt flag survives, and Thread.interrupted clears it for the rest of the test.
        assertFalse(selector.awaitTermination(100));
        assertTrue(Thread.interrupted());

        BlockingQueue<String> closedOn = new LinkedBlockingQueue<>();
        // While the leadership thread is still blocked the close action is deferred, and it runs
        // on the GS-LeaderSelectorClientClose thread only after release.
        selector.closeClientAfterTermination(() -> closedOn.add(Thread.currentThread().getName()), 60_000);
        assertNull(closedOn.poll(200, TimeUnit.MILLISECONDS));
        release.countDown();
        assertEquals("GS-LeaderSelectorClientClose", closedOn.poll(10, TimeUnit.SECONDS));

        // Once the thread has ended, the action runs on the calling thread before the call
        // returns, which is why poll needs no wait.
        selector.closeClientAfterTermination(() -> closedOn.add(Thread.currentThread().getName()), 60_000);
        assertEquals(Thread.currentThread().getName(), closedOn.poll());
        // The closed selector reports no "lost" for the term it ended.
        assertNull(recorder.events.poll(500, TimeUnit.MILLISECONDS));
    }

    private XapLeaderSelector start(String id, Recorder recorder) throws Exception {
        // Session 15000 ms, connection 5000 ms, retries every 100 ms for up to 60000 ms; all
        // selectors use /election, so they compete in the same election.
        CuratorFramework client = CuratorClient.create(15000, 5000, 60000, 100);
        clients.add(client);
        XapLeaderSelector selector = new XapLeaderSelector(client, "/election", id, recorder);
        selectors.add(selector);
        selector.start();
        return selector;
    }

    /**
     * Polls every 20 ms and fails the test once 10 s have passed without the condition holding.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.call()) {
            assertTrue(System.nanoTime() < deadline, "condition not met within 10 s");
            Thread.sleep(20);
        }
    }

    /**
     * An offer that ignores interrupts until the test releases it.
     */
    private Void blockUntilReleased() {
        // Swallows InterruptedException and waits again, so only the release latch ends the offer.
        while (true) {
            try {
                release.await();
                return null;
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Records the callbacks; each offer runs the next queued behaviour, or accepts when none is
     * left.
     */
    private static class Recorder extends XapLeaderSelectorListener {
        private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        /**
         * Concurrent queue, because the test thread adds behaviours while the callback thread
         * polls them.
         */
        private final Queue<Callable<Void>> offers = new ConcurrentLinkedQueue<>();

        @Override
        public void onLeadershipOffered(XapLeaderSelector container) throws Exception {
            events.add("offered");
            // An empty queue gives null, and returning normally accepts leadership.
            Callable<Void> offer = offers.poll();
            if (offer != null) {
                offer.call();
            }
        }

        @Override
        public void onLeadershipLost(XapLeaderSelector container) {
            events.add("lost");
        }

        @Override
        public void onConnectionSuspended(XapLeaderSelector container, CuratorFramework client) {
            events.add("suspended");
        }

        @Override
        public void onConnectionResumed(XapLeaderSelector container, CuratorFramework client) {
            events.add("resumed");
        }

        String next() throws InterruptedException {
            // Fails after 15 s instead of blocking forever.
            String event = events.poll(15, TimeUnit.SECONDS);
            assertNotNull(event, "no leadership event");
            return event;
        }
    }
}
