/*
 * Runs a small script under ScriptDebugSession on a worker thread and drives it from the test
 * thread, as a user would through continue, step, eval and stop. The listener pushes each paused
 * line into a queue and counts a latch down when the run ends, so each test reads the pauses in
 * order and then waits for the end. Breakpoints live in a shared BreakpointModel that can be
 * changed while the script is paused. After each test the session is stopped, so a script left
 * paused by a failed assertion does not linger.
 */
package org.sybevia.jythonsupport.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.python.core.PyException;
import org.python.util.PythonInterpreter;

public class ScriptDebugSessionTest {

    /**
     * The trailing numbers are the script lines that the pause assertions expect.
     */
    private static final String SCRIPT =
            "def g(q):\n"          // 1
            + "    r = q * 2\n"    // 2
            + "    return r\n"     // 3
            + "a = g(2)\n"         // 4
            + "b = a + 1\n"        // 5
            + "c = b + 1\n";       // 6

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * A test may replace the script before calling start.
     */
    private String script = SCRIPT;
    private final BreakpointModel breakpoints = new BreakpointModel();
    /**
     * Filled by the worker thread, one entry per pause; nextPause takes them in order.
     */
    private final BlockingQueue<Integer> paused = new LinkedBlockingQueue<>();
    private final CountDownLatch finished = new CountDownLatch(1);
    /**
     * The worker sets these and the test thread reads them, hence volatile.
     */
    private volatile PythonInterpreter interp;
    private volatile ScriptDebugSession session;
    private volatile Throwable failure;
    private Thread worker;

    /** Runs the script as a caller does: the session is made on the thread that runs it. */
    private void start(Integer... lines) throws InterruptedException {
        for (int line : lines) {
            breakpoints.set(line);
        }
        // Lets start return only once the session and its listener exist; the script itself may
        // already be running.
        CountDownLatch ready = new CountDownLatch(1);
        worker = new Thread(() -> {
            interp = new PythonInterpreter();
            session = new ScriptDebugSession(interp, breakpoints);
            session.setSessionListener(new JythonDebugger.Listener() {
                @Override
                public void tracedLine(String event, int line) {
                }

                @Override
                public void pausedAtLine(String filename, int line) {
                    paused.add(line);
                }

                @Override
                public void resumed() {
                }

                @Override
                public void finished() {
                    finished.countDown();
                }
            });
            ready.countDown();
            try {
                interp.exec(script);
            } catch (Throwable t) {
                failure = t;
            }
            // Called whether exec returned or threw.
            session.finished();
        });
        // A daemon thread, so a script that never ends cannot keep the JVM alive.
        worker.setDaemon(true);
        worker.start();
        assertTrue(ready.await(20, TimeUnit.SECONDS));
    }

    private int nextPause() throws InterruptedException {
        // Returns null when no pause arrives within 20 seconds.
        Integer line = paused.poll(20, TimeUnit.SECONDS);
        assertNotNull("the script did not pause", line);
        return line;
    }

    private void awaitFinished() throws InterruptedException {
        assertTrue("the script did not finish", finished.await(20, TimeUnit.SECONDS));
        // Waits for the worker to end after the latch, before the test checks failure.
        worker.join(20000);
    }

    @After
    public void stopTheScript() {
        // Null when start was never reached.
        if (session != null) {
            session.stop();
        }
    }

    @Test
    public void aBreakpointPausesAndContinueRunsToTheEnd() throws Exception {
        start(2);
        assertEquals(2, nextPause());
        session.continueExecution();
        awaitFinished();
        assertEquals(null, failure);
        assertTrue(paused.isEmpty());
    }

    @Test
    public void evalRunsInThePausedFrame() throws Exception {
        start(2);
        assertEquals(2, nextPause());
        // Results come back as repr strings, and an unknown name yields "not available".
        assertEquals("2", session.eval("q"));
        assertEquals("'g'", session.eval("g.__name__"));
        assertEquals("not available", session.eval("nosuch"));
        session.continueExecution();
        awaitFinished();
    }

    @Test
    public void aLongEvalHoldsNoLockAndAnEvalStillQueuedIsCancelledOnResume() throws Exception {
        start(2);
        assertEquals(2, nextPause());
        // Once the latch is counted down, the slow evaluation is known to be running.
        CountDownLatch started = new CountDownLatch(1);
        interp.set("started", started);
        JythonDebugger debugger = session.getDebugger();
        Future<String> slow = debugger.evaluate("(started.countDown(), __import__('time').sleep(2))");
        assertTrue(started.await(20, TimeUnit.SECONDS));
        long begin = System.nanoTime();
        Future<String> queued = debugger.evaluate("q");
        assertTrue(debugger.isPaused());
        // The second evaluate must return within one second (10^9 ns) while the slow one runs, so
        // it waits on no lock the slow one holds.
        assertTrue("evaluate waited for the running evaluation", System.nanoTime() - begin < 1000000000L);
        session.continueExecution();
        try {
            // Resuming cancels the evaluation still queued, so get must throw
            // CancellationException.
            queued.get(20, TimeUnit.SECONDS);
            fail("an evaluation left queued on resume ran");
        } catch (CancellationException expected) {
        }
        // The slow one still completes: the tuple holds countDown's None and sleep's None.
        assertEquals("(None, None)", slow.get(20, TimeUnit.SECONDS));
        awaitFinished();
    }

    @Test
    public void stepOverGoesToTheNextLineThenBackToTheCaller() throws Exception {
        start(2);
        assertEquals(2, nextPause());
        session.stepOver();
        assertEquals(3, nextPause());
        session.stepOver();
        assertEquals(5, nextPause());
        session.continueExecution();
        awaitFinished();
    }

    @Test
    public void stepOverPassesOverACall() throws Exception {
        start(4);
        assertEquals(4, nextPause());
        session.stepOver();
        assertEquals(5, nextPause());
        session.continueExecution();
        awaitFinished();
    }

    @Test
    public void stepIntoEntersTheCallAndStepOutLeavesIt() throws Exception {
        start(4);
        assertEquals(4, nextPause());
        session.stepInto();
        assertEquals(1, nextPause()); // Jython enters g on its def line
        session.stepInto();
        assertEquals(2, nextPause());
        session.getDebugger().stepOut();
        assertEquals(5, nextPause());
        session.continueExecution();
        awaitFinished();
    }

    @Test
    public void aBreakpointHoldsInTheScriptButNotOnTheSameLineOfAModuleItCalls() throws Exception {
        File module = new File(folder.getRoot(), "breakpointmodule.py");
        Files.write(module.toPath(), "def h():\n    return 5\n".getBytes(StandardCharsets.UTF_8));
        script = "import sys\nsys.path.append(r'" + folder.getRoot() + "')\n"
                + "import breakpointmodule\nx = breakpointmodule.h()\n";
        start(2);
        assertEquals(2, nextPause());
        session.continueExecution();
        awaitFinished();
        assertEquals(null, failure);
        assertTrue(paused.isEmpty());
    }

    @Test
    public void stopEndsTheScript() throws Exception {
        start(2);
        assertEquals(2, nextPause());
        session.stop();
        awaitFinished();
        // Stop surfaces from exec as a PyException that wraps DebuggerStoppedException.
        assertTrue(((PyException) failure).value.__tojava__(Throwable.class)
                instanceof JythonDebugger.DebuggerStoppedException);
    }

    @Test
    public void aBreakpointChangedWhilePausedTakesEffect() throws Exception {
        start(2, 3);
        assertEquals(2, nextPause());
        breakpoints.clear(3);
        breakpoints.set(6);
        session.continueExecution();
        assertEquals(6, nextPause());
        session.continueExecution();
        awaitFinished();
    }
}
