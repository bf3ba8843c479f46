/*
 * Keeps an ordered set of breakpoint line numbers and tells registered listeners when it changes;
 * toggle, set and clear edit the set, and each real change fires a "breakpoints" event that
 * carries a fresh sorted copy.
 */
package org.sybevia.jythonsupport.ui;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds the breakpoint state for a single Jython script.
 */
public class BreakpointModel {

    
    
    /**
     * TreeSet holds each line at most once and iterates in ascending order, which is what makes
     * getBreakpoints come out sorted.
     */
    private final Set<Integer> lines = new TreeSet<>();
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    public boolean contains(int line) {
        return lines.contains(line);
    }

    public void toggle(int line) {
        if (lines.contains(line)) {
            lines.remove(line);
        } else {
            lines.add(line);
        }
        // The old value is passed as null, so PropertyChangeSupport never drops the event as equal
        // to the new one.
        pcs.firePropertyChange("breakpoints", null, getBreakpoints());
    }

    public void set(int line) {
        if (!lines.contains(line)) {
            lines.add(line);
            // Fires only when the line was newly added; setting an existing breakpoint is silent.
            pcs.firePropertyChange("breakpoints", null, getBreakpoints());
        }
    }

    public void clear(int line) {
        if (lines.contains(line)) {
            lines.remove(line);
            pcs.firePropertyChange("breakpoints", null, getBreakpoints());
        }
    }

    /**
     * Returns the set of breakpoints sorted in ascending order.
     */
    public Set<Integer> getBreakpoints() {
        // A new set each call, so callers and listeners can't alter the model's own set.
        return new TreeSet<>(lines);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }
}
