/*
 * Suspends a Jython script thread at breakpoints and step targets, and lets other threads resume
 * it, step it or evaluate expressions in the paused frame. trace gets each trace event and decides
 * under pauseLock whether the line should pause; pauseAtLine then blocks the script thread on
 * pauseLock until a control method moves mode away from PAUSED. While blocked, that thread runs
 * queued evaluate tasks outside the lock. stop and finished set STOPPED, which makes the next
 * trace or pause throw DebuggerStoppedException out of the script. The resume and step methods do
 * nothing unless mode is PAUSED.
 */
package org.sybevia.jythonsupport.ui;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.python.core.Py;
import org.python.core.PyFrame;
import org.python.core.PyObject;

/**
 * Utility class that allows breakpointing and stepping through Jython scripts.
 *
 * <p>
 * The {@link #trace} method must be registered via {@code sys.settrace(...)}.
 * The debugger keeps the Jython thread suspended while the UI decides what to
 * do next; all pause/resume state is guarded by a single lock.</p>
 */
public final class JythonDebugger {

    /**
     * In RUNNING only breakpoints pause; STEP_INTO pauses at the next line event in any frame;
     * STEP_OVER pauses at the next line of the same frame or, once it returns, of its caller;
     * STEP_OUT pauses only in the caller after the return.
     */
    private enum Mode {
        RUNNING,
        PAUSED,
        STEP_INTO,
        STEP_OVER,
        STEP_OUT,
        STOPPED
    }

    /**
     * Guards mode, the three frame fields, pauseOnNextLine, evaluations and expressionEvaluator,
     * and is the monitor the paused thread waits on.
     */
    private final Object pauseLock= new Object();
    /**
     * Replaced as a whole by an unmodifiable set, and volatile, so trace can read it without
     * further copying.
     */
    private volatile Set<Integer> breakpoints= Collections.emptySet();
    private volatile Listener listener;

    private Mode mode= Mode.RUNNING;
    private PyFrame currentFrame;
    /**
     * Frame a step started in; targetFrame is the caller to pause in after stepFrame returns, and
     * pauseOnNextLine is set by that return.
     */
    private PyFrame stepFrame;
    private PyFrame targetFrame;
    private boolean pauseOnNextLine;

    public JythonDebugger() {
    }

    public void setListener(Listener listener) {
        this.listener= listener;
    }

    public void setBreakpoints(Set<Integer> lines) {
        if (lines == null) {
            breakpoints= Collections.emptySet();
        } else {
            // Copied, so later changes to the caller's set have no effect here.
            breakpoints= Collections.unmodifiableSet(new HashSet<Integer>(lines));
        }
    }

    public Set<Integer> getBreakpoints() {
        return breakpoints;
    }

    public void continueExecution() {
        resume(Mode.RUNNING);
    }

    public void stepInto() {
        resume(Mode.STEP_INTO);
    }

    public void stepOver() {
        synchronized (pauseLock) {
            if (mode != Mode.PAUSED) {
                return;
            }
            // Line events in this same frame pause again, while frames of calls it makes differ
            // and run through.
            stepFrame= currentFrame;
            targetFrame= null;
            pauseOnNextLine= false;
            mode= Mode.STEP_OVER;
            pauseLock.notifyAll();
        }
    }

    public void stepOut() {
        synchronized (pauseLock) {
            if (mode != Mode.PAUSED) {
                return;
            }
            // Same setup as step over; the difference is in trace, which ignores further lines of
            // stepFrame itself in this mode.
            stepFrame= currentFrame;
            targetFrame= null;
            pauseOnNextLine= false;
            mode= Mode.STEP_OUT;
            pauseLock.notifyAll();
        }
    }

    public void stop() {
        synchronized (pauseLock) {
            // No mode check: a paused thread wakes and throws, a running one throws at its next
            // trace event.
            mode= Mode.STOPPED;
            pauseLock.notifyAll();
        }
    }

    public boolean isPaused() {
        synchronized (pauseLock) {
            return mode == Mode.PAUSED;
        }
    }

    public boolean isStopped() {
        synchronized (pauseLock) {
            return mode == Mode.STOPPED;
        }
    }

    private void resume(Mode nextMode) {
        synchronized (pauseLock) {
            if (mode != Mode.PAUSED) {
                return;
            }
            // Clears step state so continue and step into don't inherit an unfinished step over or
            // out.
            stepFrame= null;
            targetFrame= null;
            pauseOnNextLine= false;
            mode= nextMode;
            pauseLock.notifyAll();
        }
    }

    /**
     * Callback from Jython's tracing facility. Must be invoked for every event
     * so the debugger can keep the stack state up-to-date.
     */
    public void trace(PyObject frame, String event, PyObject arg) {
        if (!(frame instanceof PyFrame)) {
            return;
        }
        PyFrame pyFrame= (PyFrame) frame;

        boolean shouldPause= false;
        int line= -1;

        synchronized (pauseLock) {
            if (mode == Mode.STOPPED) {
                // Throwing from the trace callback unwinds the script's own stack and ends it.
                throw new DebuggerStoppedException();
            }

            if ("return".equals(event)) {
                // When the step's starting frame returns, arm a pause for the next line run in its
                // caller; returns of deeper frames are ignored.
                if ((mode == Mode.STEP_OVER || mode == Mode.STEP_OUT) && pyFrame == stepFrame) {
                    targetFrame= pyFrame.f_back;
                    stepFrame= null;
                    pauseOnNextLine= true;
                }
                return;
            }

            // Other events, such as calls, are only seen here; only line events can pause.
            if (!"line".equals(event)) {
                return;
            }

            line= pyFrame.f_lineno;
            PyObject code= pyFrame.__getattr__("f_code");
            String filename= code.__getattr__("co_filename").toString();
            // breakpoints belong to the script, whose frame is at the bottom of the stack.
            PyFrame scriptFrame= pyFrame;
            while (scriptFrame.f_back != null) {
                scriptFrame= scriptFrame.f_back;
            }
            PyObject scriptCode= scriptFrame.__getattr__("f_code");
            boolean breakpoint= breakpoints.contains(line)
                    && filename.equals(scriptCode.__getattr__("co_filename").toString());
            Listener tl= listener;
            if (tl != null) {
                // Called with pauseLock held, for every line event, not just those that pause.
                tl.tracedLine(event, line);
            }
            if (breakpoint) {
                shouldPause= true;
            } else if (mode == Mode.STEP_INTO) {
                shouldPause= true;
            } else if (mode == Mode.STEP_OVER) {
                shouldPause= pyFrame == stepFrame || (pauseOnNextLine && pyFrame == targetFrame);
            } else if (mode == Mode.STEP_OUT) {
                shouldPause= pauseOnNextLine && pyFrame == targetFrame;
            }
        }

        if (shouldPause) {
            // Called outside the lock; pauseAtLine reacquires it and rechecks for a stop that
            // arrived in between.
            pauseAtLine(pyFrame, line);
        }
    }

    private void pauseAtLine(PyFrame frame, int line) {

        synchronized (pauseLock) {
            if (mode == Mode.STOPPED) {
                throw new DebuggerStoppedException();
            }

            // Records the frame for evaluate and the next step, and clears the step state that led
            // to this pause.
            currentFrame= frame;
            stepFrame= null;
            targetFrame= null;
            pauseOnNextLine= false;
            mode= Mode.PAUSED;
        }

        PyObject code= frame.__getattr__("f_code");
        String filename= code.__getattr__("co_filename").toString();
        
        Listener l= listener;
        if (l != null) {
            // Notified without holding pauseLock.
            l.pausedAtLine(filename, line);
        }

        // while paused, run any expression evaluations on this thread, without holding the lock.
        while (true) {
            FutureTask<String> task;
            synchronized (pauseLock) {
                // The loop covers spurious wakeups; it wakes for a mode change or a queued
                // evaluation.
                while (mode == Mode.PAUSED && evaluations.isEmpty()) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException ex) {
                        // Restores the interrupt flag and treats interruption as a stop, so the
                        // script ends with DebuggerStoppedException.
                        Thread.currentThread().interrupt();
                        mode= Mode.STOPPED;
                        break;
                    }
                }
                if (mode != Mode.PAUSED) {
                    break;
                }
                task= evaluations.poll();
            }
            if (task != null) {
                // Runs without the lock so control calls are not blocked meanwhile; an exception
                // from the expression is captured in the FutureTask, not thrown here.
                task.run();
            }
        }

        synchronized (pauseLock) {
            // cancel any evaluations that had not yet run, so no caller waits on them.
            for (FutureTask<String> task; (task= evaluations.poll()) != null; ) {
                // cancel(false) on a task that never started makes its get throw
                // CancellationException.
                task.cancel(false);
            }
            if (mode == Mode.STOPPED) {
                // Thrown only after the queue is emptied, so callers waiting on evaluations are
                // released first.
                throw new DebuggerStoppedException();
            }
        }

        l= listener;
        if (l != null) {
            // Reported only when execution continues, not on a stop.
            l.resumed();
        }
        
    }

    /**
     * Notifies the listener that the script has completed.
     */
    public void finished() {
        synchronized (pauseLock) {
            // Also wakes a paused thread, which then throws DebuggerStoppedException, and drops
            // the frame references.
            mode= Mode.STOPPED;
            currentFrame= null;
            stepFrame= null;
            targetFrame= null;
            pauseLock.notifyAll();
        }
        Listener l= listener;
        if (l != null) {
            l.finished();
        }
    }

    public static final class DebuggerStoppedException extends RuntimeException {

        private static final long serialVersionUID= 1L;

        public DebuggerStoppedException() {
            super("Script execution stopped by debugger");
        }
    }
    
    /**
     * FIFO; filled by evaluate on any thread, drained by the paused script thread.
     */
    private final Queue<FutureTask<String>> evaluations= new ArrayDeque<>();
    
    private PyObject expressionEvaluator;
    
    public void setExpressionEvaluator( PyObject evaluator ) {
        synchronized ( pauseLock ) {
            expressionEvaluator= evaluator;
        }
    }
    
    /**
     * evaluate the expression in the paused frame.  The evaluation is run
     * by the paused script thread, and evaluations which have not yet run
     * are cancelled when the debugger resumes or stops.
     * @param expression Jython expression
     * @return a future object
     */
    public Future<String> evaluate( String expression ) {
        FutureTask<String> task;
        synchronized( pauseLock ) {
            // The task captures the current frame and evaluator when queued and is run only by the
            // thread paused in pauseAtLine.
            if ( mode != Mode.PAUSED || currentFrame == null ) {
                throw new IllegalStateException("Debugger is not paused");
            }
            final PyFrame frame= currentFrame;
            final PyObject evaluator= this.expressionEvaluator;
            if ( evaluator==null ) {
                throw new IllegalStateException("No expression evaluator installed");
            }
            task= new FutureTask<>(new Callable<String>() {
                @Override
                public String call() {
                    // The evaluator gets the frame and the expression as a Python string; its
                    // result is turned into text by toString.
                    PyObject result= evaluator.__call__( frame, Py.newString(expression) );
                    return result.toString();
                }
            });
            evaluations.add(task);
            // Wakes the paused thread's wait loop so it picks up the task.
            pauseLock.notifyAll();
        }
        return task;
    }
    
    public static interface DebuggerListener {
        void tracedLine( String event, int line );
        
        void pausedAtLine(String filename, int line);

        void resumed();

        void finished();
    }
    
    /**
     * tracedLine comes from the script thread with the lock held; pausedAtLine and resumed come
     * from it around each pause; finished comes from the thread that calls finished.
     */
    public interface Listener {
        void tracedLine( String event, int line );
        
        void pausedAtLine(String filename, int line);

        void resumed();

        void finished();
    }
    
}
