/*
 * A line-number gutter that also draws a program-counter marker and breakpoint markers, and offers
 * a popup menu to set or clear a breakpoint on the clicked line. Mouse presses and releases turn
 * the y position into a 1-based line number held in selectedLine, which the menu actions pass to
 * setBreakpoint; that edits the current BreakpointModel and repaints. paintComponent places each
 * marker at line height times (line - 1). setBreakpointModel moves the repaint listener onto the
 * new model, so changes made elsewhere also redraw the gutter.
 */
package org.sybevia.jythonsupport.ui;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import jsyntaxpane.components.LineNumbersRuler;

import org.zentador.util.LoggerManager;

public class DebugLineNumbersRuler extends LineNumbersRuler {
    
    private static final Logger logger = LoggerManager.getLogger( "jython.debugger" );
    
    /**
     * Debugger can be implemented with no Break Points.  This makes it possible to set breakpoints later.
     */
    public static BreakpointModel NO_BREAKPOINTS= new BreakpointModel();

    /**
     * This initial model has no repaint listener attached until setBreakpointModel runs, so
     * setBreakpoint repaints explicitly.
     */
    private BreakpointModel breakpoints = new BreakpointModel();
    /**
     * Held in a field so the same listener instance can later be removed from the old model.
     */
    private final PropertyChangeListener repaintOnChange = evt -> repaint();
    /**
     * -1 means no current line; the marker is then drawn at lh * -2, above the visible area.
     */
    private int programCounter = -1;
    
    BufferedImage pc;
    BufferedImage breakpoint;

    private JPopupMenu lineNumbersPopup;

    public DebugLineNumbersRuler() {
        
        try {
            // Icons load once per ruler; on an IOException the error is logged and the image field
            // stays null.
            pc= ImageIO.read(this.getClass().getResource("/resources/pc_16.png"));
            breakpoint= ImageIO.read(this.getClass().getResource("/resources/breakpoint_16.png"));
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        
        lineNumbersPopup= new JPopupMenu();
        lineNumbersPopup.add( new JMenuItem( new AbstractAction("Set Breakpoint") {
            @Override
            public void actionPerformed( ActionEvent e ) {
                setBreakpoint(selectedLine,true);
            }
        } ) ); 
        lineNumbersPopup.add( new JMenuItem( new AbstractAction("Clear Breakpoint") {
            @Override
            public void actionPerformed( ActionEvent e ) {
                setBreakpoint(selectedLine,false);
            }
        } ) );  
        
        super.addMouseListener( new MouseAdapter() {
            @Override
            public void mousePressed( MouseEvent e ) {
                FontMetrics fontMetrics= getFontMetrics( getFont() );
                int lh= fontMetrics.getHeight();
                // Line numbers are 1-based: with a line height of 16, a press at y=40 gives 40/16
                // + 1 = 3.
                selectedLine= e.getY()/lh + 1;
                // Platforms differ on whether the popup trigger comes with the press or the
                // release, so both handlers check it.
                if ( e.isPopupTrigger() ) {
                    lineNumbersPopup.show( DebugLineNumbersRuler.this, e.getX(), e.getY() );
                }
                super.mousePressed(e);
            }
            @Override
            public void mouseReleased( MouseEvent e ) {
                FontMetrics fontMetrics= getFontMetrics( getFont() );
                int lh= fontMetrics.getHeight();
                selectedLine= e.getY()/lh + 1;
                if ( e.isPopupTrigger() ) {
                    lineNumbersPopup.show( DebugLineNumbersRuler.this, e.getX(), e.getY() );
                }
                super.mouseReleased(e);
            }            
        });
        
    }

    public void setProgramCounter( int line ) {
        this.programCounter= line;
        this.repaint();
    }

    public void setBreakpoint( int line, boolean enabled ) {
        if ( enabled ) {
            // set and clear on the model fire an event only when the set actually changes.
            this.breakpoints.set(line);
        } else {            
            this.breakpoints.clear(line);
        }
        
        this.repaint();
    }

    public void setBreakpointModel( BreakpointModel model ) {
        // Detach from the old model first so its later changes no longer repaint this ruler.
        this.breakpoints.removePropertyChangeListener( repaintOnChange );
        this.breakpoints= model;
        model.addPropertyChangeListener( repaintOnChange );
        this.repaint();
    }

    public BreakpointModel getBreakpointModel() {
        return this.breakpoints;
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent( g );

        FontMetrics fontMetrics= getFontMetrics( getFont() );
        int lh= fontMetrics.getHeight();
        if ( true ) { // allow breakpoints to be set in code, even when not debugging.
            Graphics2D g2= (Graphics2D)g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.drawImage( pc, 0, lh * (programCounter - 1), this );
            for (Integer i : breakpoints.getBreakpoints()) {
                g2.drawImage( breakpoint, 0, lh * (i-1), this );
            }
        }
    }
    
        /**
         * Stays -1 until the first press; written by the mouse handlers and read by the popup
         * actions.
         */
        int selectedLine= -1;
    
    @Override
    public synchronized void addMouseListener(MouseListener l) {
        super.addMouseListener(l); 
    }
    
}
