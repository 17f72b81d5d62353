package com.lantarex.vncsdk;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.nio.channels.spi.AbstractSelector;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class allows an event loop to be run.
 */
public final class EventLoop {

    /**
     * An AbstractSelector used only for its interruption hooks. Between begin() and end(),
     * Thread.interrupt() on the loop thread calls wakeup(), which stops the native loop.
     */
    private static class InterruptHandler extends AbstractSelector {

        public InterruptHandler() {
            // No SelectorProvider is needed, because channels are never registered with this
            // selector.
            super(null);
        }

        public void registerStart() {
            begin();
        }

        public void registerEnd() {
            end();
        }

        // Selector methods used on thread interruption to wake the loop

        @Override
        public Selector wakeup() {
            // Interrupting the loop thread ends up here and calls nativeStop so that nativeRun
            // returns.
            EventLoop.wakeup();
            return this;
        }

        /**
         * There is nothing to release, so closing does nothing.
         */
        @Override
        protected void implCloseSelector() {}

        // Unimplemented Selector methods

        @Override
        protected SelectionKey register(AbstractSelectableChannel ch,
                                        int ops,
                                        Object att) {
            // Only the interrupt hooks are used. Every selection operation is unsupported.
            throw new UnsupportedOperationException();
        }

        @Override
        public Set<SelectionKey> keys() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int select() throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public int select(long timeout) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public int selectNow() throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public Set<SelectionKey> selectedKeys() {
            throw new UnsupportedOperationException();
        }
    }

    private static void wakeup() {
        EventLoop.nativeStop();
    }

    /**
     * Run the event loop until stop() is called or the thread is interrupted.
     *
     * Runnables queued with runOnLoop() are executed on this thread.
     */
    public static void run() throws InterruptedException {
        try {
            // The hook is installed before the interrupt check, so an interrupt arriving at any
            // later point still wakes the loop.
            ih.registerStart();
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            while (true) {
                // getAndSet consumes the request. A stop() called before run() makes the next
                // run() return at once, and a following run() starts fresh.
                if (stopLoop.getAndSet(false)) {
                    break;
                }
                // Blocks until nativeStop is called by stop(), runOnLoop() or an interrupt.
                nativeRun();
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                // The queue is drained in FIFO order before stopLoop is checked again. A Runnable
                // that throws ends run(), and the remaining items stay queued.
                while (true) {
                    Runnable r = workQueue.poll();
                    if (r == null) {
                        break;
                    }
                    // Thread.interrupted() clears the flag, so the interrupt is reported only as
                    // the InterruptedException.
                    r.run();
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                }
            }
        } finally {
            // An interrupt could happen while we were in the middle of
            // native code, so always make a call to shouldStop().
            shouldStop();
            // Paired with registerStart in the finally block, so the hook is removed on every exit
            // path.
            ih.registerEnd();
        }
    }

    /**
     * Requests a Runnable to be queued for execution onto the event loop thread.
     *
     * @param work The task to be queued for execution.
     */
    public static void runOnLoop(Runnable work) {
        // null is rejected up front, because poll() uses null to mean the queue is empty.
        if (work == null) {
            throw new NullPointerException();
        }
        // The item is queued before the wakeup, so the woken loop finds it.
        workQueue.add(work);
        wakeup();
    }

    /**
     * Requests the event loop to stop as soon as possible.
     */
    public static void stop() {
        // The flag is set before the wakeup, so the loop sees it after nativeRun returns.
        stopLoop.set(true);
        wakeup();
    }

    /**
     * Gets whether the event loop should stop.
     *
     * @return Boolean flag indicating whether the event loop should stop
     */
    public static boolean shouldStop() {
        return nativeShouldStop();
    }

    static {
        Library.ensureLoaded();
    }

    private native static void nativeRun();

    private native static void nativeStop();

    private native static boolean nativeShouldStop();

    /**
     * Static, so there is one loop per process. A stop() with no loop running stays pending until
     * the next run().
     */
    private static final AtomicBoolean stopLoop = new AtomicBoolean();
    private static final InterruptHandler ih = new InterruptHandler();
    private static final ConcurrentLinkedQueue<Runnable> workQueue = new ConcurrentLinkedQueue<Runnable>();

    private EventLoop() {}
}
