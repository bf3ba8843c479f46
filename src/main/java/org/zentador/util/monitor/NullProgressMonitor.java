/*
 * Implements every ProgressMonitor call as doing nothing and always reports not cancelled, so a
 * task can run with no visible monitor or be subclassed to override one call.
 */
package org.zentador.util.monitor;

/**
 * A monitor that shows nothing and is never cancelled.
 */
public class NullProgressMonitor implements ProgressMonitor {

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public void setProgressMessage( String message ) {
    }

    @Override
    public void setTaskSize( long taskSize ) {
    }

    @Override
    public void started() {
    }

    @Override
    public void setTaskProgress( long position ) {
    }

    @Override
    public void finished() {
    }
}
