/*
 * Wraps a Curator LeaderSelector so that user leadership callbacks run on one separate executor
 * thread, while the Curator leadership thread only blocks on a semaphore until its term ends. Each
 * takeLeadership opens a numbered term and queues onLeadershipOffered, then waits. Depending on
 * how the offer ended, it then queues onLeadershipLost or just clears the session id. termLock and
 * the term counters let interrupt and cleanup work tell whether they still belong to the current
 * term. interruptLeadership always queues a term-checked interrupt, and also interrupts directly
 * from a scheduler thread when an offer callback has been running too long. Connection state
 * changes are serialised and mapped to listener calls, and close() waits a bounded time for the
 * leadership thread before shutting the executors down.
 */
package org.ralrario.zookeeper.curator;

import com.gigaspaces.logger.ConsolidatedLogger;

import java.io.Closeable;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.leader.CancelLeadershipException;
import org.apache.curator.framework.recipes.leader.LeaderSelector;
import org.apache.curator.framework.recipes.leader.LeaderSelectorListener;
import org.apache.curator.framework.recipes.leader.Participant;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.utils.CloseableExecutorService;
import org.apache.curator.utils.ThreadUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XapLeaderSelector implements Closeable {

    private final Logger logger;
    private final LeaderSelector leaderSelector;
    private final InternalListener internalListener;
    /**
     * Session id captured when the current term opened. It is null before the first term, after
     * the term's cleanup, or when getSessionId failed; doTakeLeadership only notifies the listener
     * while it is non-null.
     */
    private volatile Long leadershipSessionId;
    private final String path;
    // This executor invokes the leadership listener callbacks and queued interrupt requests
    private final ExecutorService singleExecutorService = Executors.newSingleThreadExecutor();
    // Set once this leader selector is closed
    private volatile boolean isClosed;
    // Leadership term, incremented on each takeLeadership call; used to discard stale interrupt and cleanup work.
    private final AtomicLong leadershipTerm = new AtomicLong();
    // Leadership term of the currently active takeLeadership call.
    // 0 means there is no active leadership term.
    private long activeTerm;
    // Guards updates to leadershipSessionId, leadershipTerm and activeTerm and limits direct interruptions to the current term
    private final Object termLock = new Object();

    // Start time of the currently running onLeadershipOffered callback.
    // 0 when no offer callback is running.
    private volatile long offerStartTime;
    // Leadership term of the currently active offer.
    private volatile long offerTerm;
    // Delayed interruption task for the currently running offer callback, used when threshold has not yet elapsed.
    // Keeps reference so it can be cancelled if the callback completes before execution
    private volatile ScheduledFuture<?> delayedInterrupt;
    // Scheduler whose dedicated thread fires delayed interrupts when the threshold elapses, bypassing the singleExecutorService.
    private final ScheduledExecutorService interruptScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "GS-LeaderOfferInterrupt");
        thread.setDaemon(true);
        return thread;
    });

    // If an onLeadershipOffered callback runs longer than this, interruptLeadership will directly interrupt it instead of queueing work on busy singleExecutorService
    private final long offerInterruptThreshold
            = Long.getLong("com.gs.zookeeper.leader-offer.interrupt-threshold", 30_000L);

    /**
     * System property overriding the time to wait for the leadership executor to terminate
     * after {@link #close()}.
     */
    public static final String CLOSE_TIMEOUT_PROPERTY = "com.gs.zookeeper.leader-selector.close-timeout";

    /**
     * Defaults to 10000 ms and is read once per instance, when the fields are initialised.
     */
    private final long closeTimeoutMs = Long.getLong(CLOSE_TIMEOUT_PROPERTY, 10_000);

    /**
     * The logger name gets the listener's suffix appended after a dot only when the suffix is
     * non-null. autoRequeue makes Curator re-enter the election each time takeLeadership returns,
     * so terms repeat until close.
     */
    public XapLeaderSelector(CuratorFramework client, String path, String id, XapLeaderSelectorListener listener) {
        String suffix = listener.getLoggerSuffix();
        this.logger = LoggerFactory.getLogger("com.gigaspaces.zookeeper.leader-selector" + (suffix != null ? "." + suffix : ""));
        this.internalListener = new InternalListener(this, listener, singleExecutorService);
        // Leadership runs on a dedicated thread which is recorded so close() does not wait on itself.
        this.leaderExecutor = Executors.newSingleThreadExecutor(runnable -> LEADER_THREAD_FACTORY.newThread(() -> {
            // Recorded before the task runs, so awaitLeaderThreadExit can recognise a close() made
            // from inside this thread.
            leaderThread = Thread.currentThread();
            runnable.run();
        }));
        // The false flag keeps Curator from shutting leaderExecutor down when the selector closes,
        // which is why close() shuts it down itself.
        this.leaderSelector = new LeaderSelector(client, path, new CloseableExecutorService(leaderExecutor, false), internalListener);
        leaderSelector.setId(id);
        this.path = path;
        this.leaderSelector.autoRequeue();
    }

    // Returns true if a thread is waiting on the current leadership semaphore.
    public boolean isLeadershipSemaphoreTaken() {
        // The leadership thread waits on acquire for the whole term, from submitting the offer
        // until a refusal, a failure or an interrupt. A queued thread therefore means a term is in
        // progress; the field is null before the first term.
        Semaphore semaphore = internalListener.currentLeadershipSemaphore;
        return semaphore != null && semaphore.hasQueuedThreads();
    }

    public void start() {
        leaderSelector.start();
    }

    @Override
    public void close() {
        // Set first, so a term that ends because of this close skips the onLeadershipLost
        // notification.
        this.isClosed = true;
        try {
            leaderSelector.close();
        } finally {
            leaderExecutor.shutdown();
            awaitLeaderThreadExit();
            // shutdown() still runs tasks already queued, such as pending interrupt requests,
            // while shutdownNow on the scheduler drops any pending delayed interrupt.
            singleExecutorService.shutdown();
            interruptScheduler.shutdownNow();
        }
    }

    /**
     * Waits for the leadership thread to exit after this selector was closed, logging a warning if it did not
     * exit within the close timeout.
     * Returns immediately when called from the leadership thread (no one waits for the exit).
     */
    private void awaitLeaderThreadExit() {
        // Awaiting our own executor from its only thread would just run out the timeout, because
        // this thread cannot finish while it waits.
        if (Thread.currentThread() == leaderThread) {
            return;
        }
        if (!awaitTermination(closeTimeoutMs)) {
            logger.warn("Leadership thread did not exit within " + closeTimeoutMs + "ms after close -" + participantToString() + sessionToString());
        }
    }

    /**
     * Awaits termination of the leadership executor for at most the given timeout while keeping the calling
     * thread's interrupt flag.
     *
     * @return {@code true} if the executor terminated within the timeout
     */
    public boolean awaitTermination(long timeoutMs) {
        // The deadline is fixed once, so a retry after an interrupt only gets the remaining time;
        // e.g. with 10000 ms and an interrupt at 4000 ms, the next wait is about 6000 ms.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    // Below logic is needed to absorb repeated InterruptedException which might be triggered by awaitTermination
                    do {
                        // Math.max keeps the timeout non-negative once the deadline has passed.
                        if (leaderExecutor.awaitTermination(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS)) {
                            return true;
                        }
                    } while (deadline - System.nanoTime() > 0);
                    return false;
                } catch (InterruptedException e) {
                    // The interrupt is remembered instead of aborting the wait, and the outer loop
                    // retries against the same deadline.
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                // Restoring the flag lets the caller still see the interrupt once the wait is
                // over.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Closes the ZooKeeper client once the leadership thread has exited, never before. If the leadership
     * thread is still running after the given timeout, a warning is logged and the wait continues.
     * Runs asynchronously when the leadership thread has not exited yet.
     *
     * @param closeClient closes the underlying ZooKeeper client
     * @param warnAfterMs how long to wait before logging the warning
     */
    public void closeClientAfterTermination(Runnable closeClient, long warnAfterMs) {
        // When the leadership thread already exited, the client is closed at once on the calling
        // thread.
        if (leaderExecutor.isTerminated()) {
            closeClient.run();
            return;
        }
        logger.info("Leadership thread is still running - close ZooKeeper client once it exits -" + participantToString() + sessionToString());
        // Dedicated daemon thread: it closes the client only after the leadership thread exited.
        Thread closer = new Thread(() -> {
            if (!awaitTermination(warnAfterMs)) {
                logger.warn("Leadership thread did not exit within " + warnAfterMs + "ms - keep waiting before closing ZooKeeper client -"
                            + participantToString() + sessionToString());
                // Never close the client while the leadership thread is still running
                while (!awaitTermination(60_000)) {
                }
            }
            closeClient.run();
        }, "GS-LeaderSelectorClientClose");
        // Daemon, so this possibly endless wait does not keep the JVM running.
        closer.setDaemon(true);
        closer.start();
    }

    /**
     * Any exception while reading the id is logged and turned into null. takeLeadership stores
     * that null, and stateChanged treats it as a missing id.
     */
    public Long getSessionId(CuratorFramework client) {
        try {
            return client.getZookeeperClient().getZooKeeper().getSessionId();
        } catch (Exception e) {
            logger.warn("Failed to get zookeeper session id - " + e);
        }
        return null;
    }

    public LeaderSelector getLeaderSelector() {
        return leaderSelector;
    }

    public String getPath() {
        return path;
    }

    public String getId() {
        return leaderSelector.getId();
    }

    public String participantToString() {
        // The leading space lets these strings be appended directly after the "-" in log messages.
        return " Participant{" +
                "id='" + leaderSelector.getId() + '\'' +
                '}';
    }

    public String sessionToString() {
        return " Session{" +
                "id='" + toHex(leadershipSessionId) + '\'' +
                '}';
    }

    public boolean hasLeadership() {
        return leaderSelector.hasLeadership();
    }

    public void interruptLeadership() {
        // The term is captured now, so both the direct and the queued interrupts act only if this
        // term is still current when they run.
        long term = leadershipTerm.get();
        long offerStart = offerStartTime;
        // Only an offer callback of this same term is considered; a zero start time means no
        // callback is running.
        if (offerStart != 0 && offerTerm == term) {
            long elapsed = System.currentTimeMillis() - offerStart;
            // The leadership offer callback may hang, so singleExecutorService queued tasks are not executed.
            // Proactively interrupt the offer thread either immediately or at the threshold moment.
            if (elapsed >= offerInterruptThreshold) {
                // Past the threshold, the queued request could wait indefinitely behind the stuck
                // callback on singleExecutorService, so the leadership thread is interrupted at
                // once.
                interruptHungOffer(term);
            } else {
                // Example: a threshold of 30000 ms and an offer started 12000 ms ago give a delay
                // of 18000 ms.
                long delay = offerInterruptThreshold - elapsed;
                logger.info("Leadership offer callback is running for " + elapsed + "ms - schedule direct interrupt in " + delay + "ms if it is still running [term=" + term + "] -"
                        + participantToString() + sessionToString());
                ScheduledFuture<?> previous = delayedInterrupt;
                if (previous != null) {
                    // Only one delayed interrupt is kept; cancel(false) lets one that is already
                    // firing finish.
                    previous.cancel(false);
                }
                delayedInterrupt = interruptScheduler.schedule(() -> interruptHungOffer(term), delay, TimeUnit.MILLISECONDS);
            }
        }
        // Regular path - interrupt is queued to single executor service, leadership term is checked to skip stale requests.
        logger.info("Submit 'interruptLeadership' -" + participantToString() + sessionToString());
        // Queued even when a direct interrupt was done or scheduled. It runs after the offer
        // callback and any earlier queued work, and its term check turns it into a no-op if the
        // term ended meanwhile.
        singleExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                long currentTerm = leadershipTerm.get();
                if (term != currentTerm) {
                    logger.info("Skip stale 'interruptLeadership' [term=" + term + ", current term=" + currentTerm + "] -" + participantToString() + sessionToString());
                    return;
                }
                logger.info("Invoke 'interruptLeadership' -" + participantToString() + sessionToString());
                leaderSelector.interruptLeadership();
            }
        });
    }

    private void interruptHungOffer(long term) {
        // Holding termLock keeps takeLeadership from opening or closing a term while the check and
        // the interrupt run.
        synchronized (termLock) {
            long offerStart = offerStartTime;
            // Re-check that we are still in the same offer, and it is the callback of term that triggered "interruptLeadership" call
            if (activeTerm != term || offerTerm != term || offerStart == 0) {
                return;
            }
            long elapsed = System.currentTimeMillis() - offerStart;
            logger.warn("Leadership offer callback is running for " + elapsed + "ms (threshold " + offerInterruptThreshold
                    + "ms) - interrupting leadership directly [term=" + term + "] -" + participantToString() + sessionToString());
            leaderSelector.interruptLeadership();
        }
    }

    private void offerCompleted() {
        // Clearing the start time makes interruptHungOffer, which rechecks it under termLock,
        // treat the offer as finished.
        offerStartTime = 0;
        ScheduledFuture<?> scheduled = delayedInterrupt;
        if (scheduled != null) {
            scheduled.cancel(false);
        }
    }

    private void clearLeadershipSessionId(long term) {
        synchronized (termLock) {
            // onLeadershipLost runs asynchronously, so by the time it finishes a newer term may
            // already have stored its own session id; only the term that is still the latest may
            // clear it.
            if (leadershipTerm.get() == term) {
                leadershipSessionId = null;
            } else {
                logger.info("Keep leadership session id of term " + leadershipTerm.get() + " [cleanup of term " + term + "] -" + participantToString() + sessionToString());
            }
        }
    }

    public Participant getLeaderIfExists() throws Exception {
        // Returns the first participant flagged as leader, or null when the election has none; a
        // failure from getParticipants propagates to the caller.
        for (Participant p : leaderSelector.getParticipants()) {
            if (p.isLeader()) {
                return p;
            }
        }
        return null;
    }

    public Long getLeadershipSessionId() {
        return leadershipSessionId;
    }

    /**
     * Returns how long the currently running onLeadershipOffered callback has been running,
     * or 0 if no offer callback is in progress.
     */
    public long getOfferDuration() {
        long offerStart = offerStartTime;
        // e.g. a callback that started 2500 ms ago reports 2500.
        return offerStart == 0 ? 0 : System.currentTimeMillis() - offerStart;
    }

    /**
     * takeLeadership runs on the leadership thread and hands the user callbacks to
     * singleExecutorService, while stateChanged calls the user listener directly on whichever
     * thread delivers the state change.
     */
    private static class InternalListener implements LeaderSelectorListener {

        private final XapLeaderSelector container;
        private final ConsolidatedLogger logger;
        private final XapLeaderSelectorListener listener;
        private final ExecutorService singleExecutorService;
        /**
         * Replaced at the start of every term; read by isLeadershipSemaphoreTaken.
         */
        private volatile Semaphore currentLeadershipSemaphore;
        /**
         * Session id recorded at SUSPENDED and taken back at RECONNECTED; 0 means no suspend is
         * outstanding.
         */
        private final AtomicLong suspendSessionId = new AtomicLong();
        private final Object stateChangeLock = new Object();
        private volatile ConnectionState lastState;

        private InternalListener(XapLeaderSelector container, XapLeaderSelectorListener listener, ExecutorService singleExecutorService) {
            this.container = container;
            this.logger = ConsolidatedLogger.getLogger(container.logger);
            this.listener = listener;
            this.singleExecutorService = singleExecutorService;
        }

        public void takeLeadership(CuratorFramework client) throws Exception {
            Long sessionId = container.getSessionId(client);
            long term;
            // Session id, term number and activeTerm are published together under termLock, so
            // interruptHungOffer and clearLeadershipSessionId see a consistent term.
            synchronized (container.termLock) {
                container.leadershipSessionId = sessionId;
                term = container.leadershipTerm.incrementAndGet();
                container.activeTerm = term;
            }
            try {
                doTakeLeadership(term);
            } finally {
                synchronized (container.termLock) {
                    // Reset only while it still holds this term, so it is zero between terms and
                    // interruptHungOffer refuses to act then.
                    if (container.activeTerm == term) {
                        container.activeTerm = 0;
                    }
                }
            }
        }

        private void doTakeLeadership(long term) throws Exception {
            // Zero permits: acquire blocks until a refusal or failure releases a permit, or until
            // the leadership thread is interrupted. After a successful offer nothing releases it,
            // so leadership is held until an interrupt.
            final Semaphore leadershipSemaphore = new Semaphore(0);
            this.currentLeadershipSemaphore = leadershipSemaphore;
            logger.info("Notified of leadership -" + container.participantToString() + container.sessionToString());
            try {
                // The participants are only logged. Any failure other than an interrupt is
                // ignored, while an interrupt ends the term before any offer is made.
                Collection<Participant> participants = container.getLeaderSelector().getParticipants();
                if (logger.isInfoEnabled()) {
                    logger.info("Participants: " + participants);
                }
            } catch (InterruptedException e) {
                logger.warn("Interrupted while getting participants: " + e.getMessage(), e);
                Thread.currentThread().interrupt();
                throw e;
            } catch (Exception e) {
                logger.error("Failed to get participants: " + e.getMessage(), e);
            }
            final AtomicLong leadershipState = new AtomicLong(0L); // 0 = pending, 1 = acquired, 2 = refused, 3 = failed
            // Counted down however the offer runnable finishes. If the future is cancelled before
            // the runnable starts, it never counts down, and the wait below times out after 5
            // seconds.
            final CountDownLatch offerCallbackCompleted = new CountDownLatch(1);
            logger.info("Submit 'onLeadershipOffered' -" + container.participantToString() + container.sessionToString());
            Future<?> future = singleExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    logger.info("Invoke 'onLeadershipOffered' -" + container.participantToString() + container.sessionToString() + " ...");
                    // offerTerm is set before offerStartTime, so a reader that sees the new start
                    // time also sees this term's number.
                    container.offerTerm = term;
                    container.offerStartTime = System.currentTimeMillis();
                    try {
                        listener.onLeadershipOffered(container);
                        // If onLeadershipOffered returns normally, we own leadership until released
                        leadershipState.set(1L); // acquired
                    } catch (CancelLeadershipException e) {
                        logger.info("Leadership offer refused [" + e.getMessage() + "] " + container.sessionToString());
                        // If leadership is refused, mark as refused and release semaphore
                        leadershipState.set(2L); // refused
                        leadershipSemaphore.release();
                    } catch (Exception e) {
                        logger.warn("Caught [" + e + "] while offering leadership " + container.sessionToString(), e);
                        // If an unexpected exception occurs, mark as failed and release semaphore
                        leadershipState.set(3L); // failed
                        leadershipSemaphore.release();
                    } finally {
                        container.offerCompleted();
                        offerCallbackCompleted.countDown();
                    }
                }
            });
            try {
                logger.info("Acquire leadership semaphore -" + container.participantToString() + container.sessionToString());
                // An interrupt of the leadership thread makes acquire throw; the finally below
                // still runs before the exception leaves takeLeadership.
                leadershipSemaphore.acquire();
            } finally {
                logger.info("Released leadership semaphore -" + container.participantToString() + container.sessionToString());
                // Interrupts the offer callback if it is still running, or keeps it from ever
                // starting if it is still queued.
                future.cancel(true);
                // Wait for the offer callback to actually complete before notifying that leadership is lost.
                // This prevents parallel execution of onLeadershipLost and onLeadershipOffered callbacks.
                // Note that the leadership thread may be interrupted, hence await may be interrupted.
                try {
                    boolean completed = offerCallbackCompleted.await(5, TimeUnit.SECONDS);
                    if (!completed) {
                        logger.warn("Offer callback did not complete within 5 seconds after cancellation - proceeding anyway");
                    }
                } catch (InterruptedException e) {
                    // If leaderSelector is closing - callbacks will be disrupted - so log it on info level.
                    if (container.isClosed) {
                        logger.info("Interrupted while waiting for offer callback to complete - leader selector is closed");
                    } else {
                        logger.warn("Interrupted while waiting for offer callback to complete", e);
                    }
                    Thread.currentThread().interrupt();
                }
                // Do not notify user back if selector is already closed.
                // Do not notify listener if session id has been cleared by another term's cleanup.
                if (!container.isClosed && container.leadershipSessionId != null) {
                    long state = leadershipState.get();
                    // Example: a normal return (1) or an unexpected exception (3) queues
                    // onLeadershipLost. A still pending 0, as when the queued offer was cancelled
                    // before it ran, takes the last branch.
                    if (state == 1L || state == 3L) {
                        logger.info("Submit 'onLeadershipLost' -" + container.participantToString() + container.sessionToString());
                        // Queued on the same single thread as the offer, so onLeadershipLost runs
                        // after it and after any earlier interrupt requests; the session id is
                        // cleared only after the listener returns.
                        singleExecutorService.submit(new Runnable() {
                            @Override
                            public void run() {
                                logger.info("Invoke 'onLeadershipLost' -" + container.participantToString() + container.sessionToString() + " ...");
                                listener.onLeadershipLost(container);
                                container.clearLeadershipSessionId(term);
                            }
                        });
                    } else if (state == 2L) {
                        // Leadership was refused - clear the session ID without calling onLeadershipLost
                        logger.info("Leadership was refused - clearing session ID without calling onLeadershipLost");
                        container.clearLeadershipSessionId(term);
                    } else {
                        // state == 0 (pending) - call onLeadershipLost for safety
                        logger.warn("Leadership state still pending after semaphore acquired - calling onLeadershipLost for safety");
                        singleExecutorService.submit(new Runnable() {
                            @Override
                            public void run() {
                                logger.info("Invoke 'onLeadershipLost' -" + container.participantToString() + container.sessionToString() + " ...");
                                listener.onLeadershipLost(container);
                                container.clearLeadershipSessionId(term);
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void stateChanged(CuratorFramework client, ConnectionState newState) {
            // Serialises transitions, so lastState and the suspend bookkeeping are updated one
            // event at a time, in arrival order.
            synchronized (stateChangeLock) {
                long startTime = System.currentTimeMillis();
                // e.g. "EMPTY => CONNECTED" for the first event this listener sees.
                String stateChange = (lastState != null ? lastState : "EMPTY") + " => " + newState;
                this.lastState = newState;
                logger.info("Zookeeper connection state changed: " + stateChange);
                Long currSessionId = container.getSessionId(client);

                switch (newState) {
                    case CONNECTED: {
                        listener.onConnected(container, client);
                        break;
                    }
                    case SUSPENDED: {
                        if (currSessionId == null) {
                            logger.warn("Failed to get sessionId on suspend");
                        } else {
                            // A non-zero previous value means two suspends arrived without a
                            // reconnect in between; the newer session id replaces the older one.
                            long prevSessionId = suspendSessionId.getAndSet(currSessionId);
                            if (prevSessionId != 0) {
                                logger.warn("Illegal state - session [" + toHex(prevSessionId) + "] was suspended and not reconnected, followed by suspension of session ["
                                        + toHex(currSessionId) + ']');
                            }
                        }
                        listener.onConnectionSuspended(container, client);
                        break;
                    }
                    case LOST: {
                        listener.onConnectionLost(container, client);
                        break;
                    }
                    case RECONNECTED: {
                        if (currSessionId == null) {
                            logger.warn("Failed to get sessionId on reconnect");
                            currSessionId = 0L;
                        }
                        // Taking the recorded id and zeroing it closes the outstanding suspend;
                        // getting 0 back means no suspend was recorded.
                        long prevSessionId = suspendSessionId.getAndSet(0L);
                        if (prevSessionId == 0L) {
                            logger.warn("Illegal state - session [" + toHex(currSessionId) + "] was reconnected, but there was no suspend event for it.");
                        }
                        // The same session id as at suspend means the session outlived the
                        // disconnect, so onConnectionResumed is called; a different id means a new
                        // session, so onReconnected is called.
                        if (prevSessionId == currSessionId) {
                            listener.onConnectionResumed(container, client);
                        } else {
                            listener.onReconnected(container, client);
                        }
                        break;
                    }
                    case READ_ONLY: {
                        listener.onReadOnly(container, client);
                        break;
                    }
                }
                // The logged duration includes the time spent inside the listener callback.
                long duration = System.currentTimeMillis() - startTime;
                logger.info("Zookeeper connection state transition [" + stateChange + "] took " + duration + "ms");
            }
        }
    }

    private static String toHex(Long sessionId) {
        // e.g. a session id of 255 is shown as "0xff".
        return sessionId != null ? "0x" + Long.toHexString(sessionId) : "null";
    }

    /**
     * Names the leadership threads; the constructor wraps each one so that it records itself in
     * leaderThread.
     */
    private static final ThreadFactory LEADER_THREAD_FACTORY = ThreadUtils.newThreadFactory("LeaderSelector");

    /**
     * Runs Curator's leadership task and terminates only after close() shuts it down and the
     * running term has ended.
     */
    private final ExecutorService leaderExecutor;
    /**
     * Written by the leadership thread itself, and null until the first task starts, in which case
     * a close() from any thread waits normally.
     */
    private volatile Thread leaderThread;
}
