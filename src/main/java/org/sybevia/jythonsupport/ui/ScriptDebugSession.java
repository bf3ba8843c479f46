package org.sybevia.jythonsupport.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.python.core.Py;
import org.python.util.PythonInterpreter;

/**
 * A ScriptDebugSession wraps a JythonDebugger, making it easier to control a
 * debugging session.  This does not contain UI.
 * 
 */
public class ScriptDebugSession {
    
    private final PythonInterpreter interp;
    private final JythonDebugger debugger;
    
    public ScriptDebugSession( PythonInterpreter interpreter, BreakpointModel breakpoints ) {
        interp = interpreter;
        debugger = new JythonDebugger();

        breakpoints.addPropertyChangeListener( new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                ScriptDebugSession.this.debugger.setBreakpoints(breakpoints.getBreakpoints());
            }
        });

        debugger.setBreakpoints(breakpoints.getBreakpoints());
        interp.set("debugger", debugger);
        
        interp.exec("import sys\n"
          + "def debugTrace(frame, event, arg):\n"
          + "    debugger.trace(frame, event, arg)\n"
          + "    return debugTrace\n"
          + "def debugEval(frame, expr):\n"
          + "    return repr(eval(expr, frame.f_globals, frame.f_locals))\n"
          + "debugger.setExpressionEvaluator(debugEval)\n"
          + "sys.settrace(debugTrace)\n");        
    }

    public void continueExecution() {
        debugger.continueExecution();
    }

    public void stepInto() {
        debugger.stepInto();
    }

    public void stepOver() {
        debugger.stepOver();
    }

    public void stop() {
        debugger.stop();
    }

    public void setSessionListener(JythonDebugger.Listener listener) {
        debugger.setListener(listener);
    }

    /** 
     * Evaluate the expression in the current stack frame.  Note
     * that this may return "not available" if the evaluation fails, is
     * cancelled because the script resumed, or the waiting thread is interrupted.
     * This may block!
     * @param expr Jython expression
     * @return short string representation of the result.
     */
    public String eval( String expr ) {
        Future<String> f= debugger.evaluate(expr);
        try {
            return f.get();
        } catch (InterruptedException | ExecutionException | CancellationException ex) {
            return "not available";
        }
    }

    public JythonDebugger getDebugger() {
        return debugger;
    }
    
    public void finished() {
        // Jython 2.2 keeps the trace function in the system state, so it is removed here,
        // or the finished debugger would stop the next script the state runs.
        Py.getSystemState().settrace(Py.None);
        debugger.finished();
    }
}
