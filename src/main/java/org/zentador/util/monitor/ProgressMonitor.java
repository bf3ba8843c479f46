package org.zentador.util.monitor;

/**
 * Receives the progress of a long task, and tells the task when the user has cancelled it.
 */
public interface ProgressMonitor {

    boolean isCancelled();

    void setProgressMessage( String message );

    void setTaskSize( long taskSize );

    void started();

    void setTaskProgress( long position );

    void finished();
}
