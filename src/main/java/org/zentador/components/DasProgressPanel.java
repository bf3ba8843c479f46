package org.zentador.components;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.zentador.util.monitor.ProgressMonitor;

/**
 * Shows the progress of a task with a bar, its message and a Cancel button.  The task may call
 * it from any thread; the Swing changes are handed to the event thread.
 */
public class DasProgressPanel extends JPanel implements ProgressMonitor {

    private final JProgressBar progressBar = new JProgressBar();
    private final JLabel messageLabel = new JLabel( " " );
    private volatile boolean cancelled = false;
    private JDialog frame;

    private DasProgressPanel() {
        super( new BorderLayout( 8, 8 ) );
        setBorder( BorderFactory.createEmptyBorder( 8, 8, 8, 8 ) );
        JButton cancel = new JButton( "Cancel" );
        cancel.addActionListener( e -> cancelled = true );
        add( messageLabel, BorderLayout.NORTH );
        add( progressBar, BorderLayout.CENTER );
        add( cancel, BorderLayout.EAST );
    }

    /**
     * Return a monitor shown in a small window over the parent, which closes when the task
     * finishes.
     * @param parent the owning window, or null.
     * @param title the window's title.
     * @return the monitor.
     */
    public static ProgressMonitor createFramed( Window parent, String title ) {
        final DasProgressPanel result = new DasProgressPanel();
        SwingUtilities.invokeLater( () -> {
            result.frame = new JDialog( parent, title );
            result.frame.getContentPane().add( result );
            result.frame.pack();
            result.frame.setLocationRelativeTo( parent );
            result.frame.setVisible( true );
        } );
        return result;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setProgressMessage( String message ) {
        SwingUtilities.invokeLater( () -> messageLabel.setText( message ) );
    }

    @Override
    public void setTaskSize( long taskSize ) {
        SwingUtilities.invokeLater( () -> progressBar.setMaximum( (int)taskSize ) );
    }

    @Override
    public void started() {
    }

    @Override
    public void setTaskProgress( long position ) {
        SwingUtilities.invokeLater( () -> progressBar.setValue( (int)position ) );
    }

    @Override
    public void finished() {
        SwingUtilities.invokeLater( () -> {
            if ( frame != null ) {
                frame.dispose();
            }
        } );
    }
}
