/*
 * Checks that a line-number ruler installed beside an editor reports breakpoint and
 * program-counter changes to its BreakpointModel, paints something, and turns right-press popups
 * into breakpoint set and clear calls on whichever model it currently holds. Each test gets a
 * fresh frame, built and disposed on the event thread.
 */
package org.sybevia.jythonsupport.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DebugLineNumbersRulerTest {

    private JFrame frame;
    private DebugLineNumbersRuler ruler;
    private final BreakpointModel model = new BreakpointModel();

    @Before
    public void showTheRulerBesideAnEditor() throws Exception {
        // Built on the event thread because all of these are Swing components.
        SwingUtilities.invokeAndWait(() -> {
            JEditorPane editor = new JEditorPane();
            editor.setText("a = 1\nb = 2\nc = 3\nd = 4\ne = 5\n");
            frame = new JFrame("ruler");
            frame.add(new JScrollPane(editor));
            ruler = new DebugLineNumbersRuler();
            ruler.install(editor);
            ruler.setBreakpointModel(model);
            // Showing the frame lays out the ruler, so getWidth and getHeight are not zero; a
            // BufferedImage of zero width would throw.
            frame.setSize(300, 300);
            frame.setVisible(true);
        });
    }

    @After
    public void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    @Test
    public void theRulerPaintsItsLineNumbersAndMarks() throws Exception {
        ruler.setBreakpoint(2, true);
        ruler.setProgramCounter(3);
        assertEquals(new HashSet<>(Arrays.asList(2)), model.getBreakpoints());
        BufferedImage image = new BufferedImage(ruler.getWidth(), ruler.getHeight(), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> ruler.paint(image.getGraphics()));
        boolean differs = false;
        // Any pixel that differs from the top-left one means something was painted; the outer loop
        // stops once one is found.
        for (int y = 0; y < image.getHeight() && !differs; y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                differs |= image.getRGB(x, y) != image.getRGB(0, 0);
            }
        }
        assertTrue("no line numbers were painted", differs);
        ruler.setBreakpoint(2, false);
        assertTrue(model.getBreakpoints().isEmpty());
    }

    /** Right-presses on the line and clicks the named item of the popup that opens. */
    private void popupOnLine(int line, String item) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            int y = ruler.getFontMetrics(ruler.getFont()).getHeight() * (line - 1) + 2;
            // The true argument marks the right press as a popup trigger, which opens the ruler's
            // menu.
            ruler.dispatchEvent(new MouseEvent(ruler, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    MouseEvent.BUTTON3_DOWN_MASK, 5, y, 1, true, MouseEvent.BUTTON3));
            MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
            // The open popup is the first element on the menu selection path.
            JPopupMenu popup = (JPopupMenu) path[0];
            for (MenuElement e : popup.getSubElements()) {
                if (((JMenuItem) e).getText().equals(item)) {
                    ((JMenuItem) e).doClick();
                }
            }
            // Closes the menu so the next call opens a fresh one.
            MenuSelectionManager.defaultManager().clearSelectedPath();
        });
    }

    @Test
    public void thePopupSetsAndClearsTheBreakpointUnderTheMouse() throws Exception {
        popupOnLine(4, "Set Breakpoint");
        assertTrue(model.contains(4));
        popupOnLine(4, "Clear Breakpoint");
        assertFalse(model.contains(4));
    }

    @Test
    public void aNewModelReplacesTheOld() throws Exception {
        BreakpointModel other = new BreakpointModel();
        // After the swap, the popup's Set Breakpoint must reach only the new model.
        ruler.setBreakpointModel(other);
        popupOnLine(1, "Set Breakpoint");
        assertTrue(other.contains(1));
        assertFalse(model.contains(1));
    }
}
