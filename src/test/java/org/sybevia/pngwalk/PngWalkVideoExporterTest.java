/*
 * Exercises PngWalkVideoExporter against the real ffmpeg and ffprobe programs. Test images are
 * written as PNGs of set sizes, with or without timestamps, exported, and the frame times are read
 * back with ffprobe to check the timing. Other tests check that a size mismatch, a cancel or a
 * failed GIF conversion leaves no output or log behind, and drive the Swing dialogs by polling for
 * an open dialog and answering its option pane.
 */
package org.sybevia.pngwalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zentador.datum.Datum;
import org.zentador.datum.DatumRange;
import org.zentador.datum.Units;
import org.zentador.util.monitor.NullProgressMonitor;
import org.zentador.util.monitor.ProgressMonitor;

public class PngWalkVideoExporterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A picture of the size, a colour for each index. */
    private static BufferedImage picture(int i, int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // A colour per index keeps the frames apart: i = 0 gives (0, 255, 128), i = 2 gives (80,
        // 175, 128); Color throws once 40 * i passes 255, so i must stay at 6 or below.
        g.setColor(new Color(40 * i, 255 - 40 * i, 128));
        g.fillRect(0, 0, width, height);
        g.dispose();
        return img;
    }

    /** Writes a PNG of the size and returns it as a walk image. */
    private WalkImage image(int i, int width, int height, Double start, Double end) throws IOException {
        BufferedImage img = picture(i, width, height);
        File f = new File(folder.getRoot(), "img" + i + ".png");
        ImageIO.write(img, "png", f);
        // A null start gives an image with no timestamp; end is read only when start is given.
        DatumRange range = start == null ? null
                : new DatumRange(new Datum(start, Units.seconds), new Datum(end, Units.seconds));
        return new WalkImage(f, range);
    }

    /** The frame times and the length of the video, as ffprobe reads them. */
    private List<Double> probe(File mp4) throws Exception {
        File log = folder.newFile();
        // Prints one value per line, the frame times and then the format duration, so the last
        // value is the video's length.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
                "-show_entries", "frame=pts_time:format=duration", "-of", "csv=p=0", mp4.getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        assertEquals(0, p.waitFor());
        String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        List<Double> values = new ArrayList<>();
        for (String line : out.split("\\s+")) {
            if (!line.isEmpty()) {
                // Drops any comma the csv writer leaves on a value.
                values.add(Double.parseDouble(line.replace(",", "")));
            }
        }
        return values;
    }

    /** Within 0.05 s a frame: ffmpeg rounds each duration to its 1/25 s grid. */
    private static void assertNear(double expected, double actual, int frames) {
        // One frame at 25 per second is 0.04 s, so 0.05 per frame leaves room: frames = 3 allows
        // 0.15 s.
        assertEquals(expected, actual, 0.05 * frames + 1e-9);
    }

    /** The file names left in the folder, the walk's own images and probe logs aside. */
    private List<String> leftInFolder() {
        List<String> names = new ArrayList<>();
        for (String name : folder.getRoot().list()) {
            // The walk's PNGs and the files from folder.newFile(), whose names start with "junit",
            // are left out.
            if (!name.endsWith(".png") && !name.startsWith("junit")) {
                names.add(name);
            }
        }
        return names;
    }

    /** A monitor that the user cancels once the named step begins. */
    private static ProgressMonitor cancelledAt(String step) {
        return new NullProgressMonitor() {
            volatile boolean cancelled;

            @Override
            public void setProgressMessage(String message) {
                // Stays true once any message starts with the step's name.
                cancelled |= message.startsWith(step);
            }

            @Override
            public boolean isCancelled() {
                return cancelled;
            }
        };
    }

    @Test
    public void exportTimesTheFramesFromTheImageTimestamps() throws Exception {
        List<WalkImage> images = new ArrayList<>();
        images.add(image(0, 65, 41, 0.0, 0.5));
        images.add(image(1, 65, 41, 0.5, 1.5));
        images.add(image(2, 65, 41, 1.5, 1.75));
        File mp4 = new File(folder.getRoot(), "walk.mp4");
        // Widths 0.5, 1.0 and 0.25 s at speed 1.0 put the frames at 0, 0.5 and 1.5 s and the end
        // at 1.75 s.
        PngWalkVideoExporter.export(new WalkImageSequence(images), mp4, true, 1.0, 0.2, 18, null);
        List<Double> times = probe(mp4);
        assertNear(0, times.get(0), 1);
        assertNear(0.5, times.get(1), 1);
        assertNear(1.5, times.get(2), 1);
        assertNear(1.75, times.get(times.size() - 1), 3);
        assertEquals(Arrays.asList("walk.mp4"), leftInFolder());
    }

    @Test
    public void missingTimestampsFallBackToTheFixedDurationAndSpeedDividesThem() throws Exception {
        List<WalkImage> images = new ArrayList<>();
        images.add(image(0, 64, 40, 0.0, 1.0));
        images.add(image(1, 64, 40, null, null));
        images.add(image(2, 64, 40, 2.0, 3.0));
        File mp4 = new File(folder.getRoot(), "walk.mp4");
        // Expected: the first two frames each last 0.4 / 2 = 0.2 s and the last 1.0 / 2 = 0.5 s,
        // so the video ends at 0.2 + 0.2 + 0.5 = 0.9 s.
        PngWalkVideoExporter.export(new WalkImageSequence(images), mp4, true, 2.0, 0.4, 30, null);
        List<Double> times = probe(mp4);
        assertNear(0, times.get(0), 1);
        assertNear(0.2, times.get(1), 1);
        assertNear(0.4, times.get(2), 1);
        assertNear(0.9, times.get(times.size() - 1), 3);
    }

    @Test
    public void anImageOfAnotherSizeFailsAndLeavesNoFile() throws Exception {
        List<WalkImage> images = new ArrayList<>();
        images.add(image(0, 65, 41, null, null));
        images.add(image(1, 64, 40, null, null));
        try {
            PngWalkVideoExporter.export(new WalkImageSequence(images),
                    new File(folder.getRoot(), "walk.mp4"), false, 1.0, 0.2, 18, null);
            fail("no IOException");
        } catch (IOException ex) {
            // The message names the index of the first image whose size differs from image 0.
            assertEquals("Image 1 has different dimensions.", ex.getMessage());
        }
        // Neither a partial video nor any working file may remain.
        assertEquals(new ArrayList<String>(), leftInFolder());
    }

    @Test
    public void aCancelledExportLeavesNoFile() throws Exception {
        List<WalkImage> images = new ArrayList<>();
        images.add(image(0, 65, 41, null, null));
        images.add(image(1, 65, 41, null, null));
        PngWalkVideoExporter.export(new WalkImageSequence(images),
                new File(folder.getRoot(), "walk.mp4"), false, 1.0, 0.2, 18, cancelledAt("Encoding"));
        assertEquals(new ArrayList<String>(), leftInFolder());
    }

    /** Counts ffmpeg logs of the conversion left in the temporary directory. */
    private static int logsLeft() {
        // Other runs may have left such logs, so tests compare the count before and after rather
        // than expect zero.
        String[] logs = new File(System.getProperty("java.io.tmpdir")).list(
                (dir, name) -> name.startsWith("pngwalk-ffmpeg-"));
        return logs == null ? 0 : logs.length;
    }

    @Test
    public void anAnimatedGifBecomesAnMp4() throws Exception {
        File gif = folder.newFile("anim.gif");
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        // Three frames written as one animated GIF through ImageIO's sequence calls.
        try (ImageOutputStream out = ImageIO.createImageOutputStream(gif)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int i = 0; i < 3; i++) {
                writer.writeToSequence(new IIOImage(picture(i, 64, 40), null, null), null);
            }
            writer.endWriteSequence();
        }
        int logs = logsLeft();
        File mp4 = new File(folder.getRoot(), "anim.mp4");
        assertTrue(PngWalkVideoExporter.convertGifToMp4(gif, mp4, new NullProgressMonitor()));
        // More than one value: at least one frame time plus the duration.
        assertTrue(probe(mp4).size() > 1);
        assertEquals(logs, logsLeft());
        assertEquals(new HashSet<>(Arrays.asList("anim.gif", "anim.mp4")), new HashSet<>(leftInFolder()));
    }

    @Test
    public void aFileThatIsNotAGifFailsWithFFmpegsLog() throws Exception {
        File gif = folder.newFile("text.gif");
        Files.write(gif.toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
        int logs = logsLeft();
        try {
            PngWalkVideoExporter.convertGifToMp4(gif, new File(folder.getRoot(), "text.mp4"), new NullProgressMonitor());
            fail("no IOException");
        } catch (IOException ex) {
            // The failure message carries ffmpeg's exit status and the input's full path.
            assertTrue(ex.getMessage(), ex.getMessage().startsWith("FFmpeg exited with status "));
            assertTrue(ex.getMessage(), ex.getMessage().contains(gif.getAbsolutePath()));
        }
        // The conversion's log must be removed even though ffmpeg failed.
        assertEquals(logs, logsLeft());
        assertEquals(Arrays.asList("text.gif"), leftInFolder());
    }

    @Test
    public void aCancelledConversionReturnsFalse() throws Exception {
        File gif = folder.newFile("anim.gif");
        // A single-frame GIF, since the conversion is cancelled when its "Converting" step starts.
        ImageIO.write(picture(0, 64, 40), "gif", gif);
        assertFalse(PngWalkVideoExporter.convertGifToMp4(gif, new File(folder.getRoot(), "anim.mp4"),
                cancelledAt("Converting")));
        assertEquals(Arrays.asList("anim.gif"), leftInFolder());
    }

    /** Waits for the dialog with the title to open and returns what it shows. */
    @SuppressWarnings("unchecked")
    private static <T> T awaitDialog(String title) throws InterruptedException {
        // 200 polls of 100 ms each wait about 20 seconds.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    // The content pane's first child is the option pane or file chooser the dialog
                    // holds; a wrong T shows up as a ClassCastException in the caller.
                    return (T) ((JDialog) w).getContentPane().getComponent(0);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + title);
    }

    /** Answers the pane as a click on its button would, which closes its dialog. */
    private static void answer(JOptionPane pane, Object value) throws Exception {
        SwingUtilities.invokeAndWait(() -> pane.setValue(value));
    }

    @Test
    public void ffmpegIsFoundAndTheInstallDialogSaysHowToGetIt() throws Exception {
        assertTrue(PngWalkVideoExporter.isFFmpegAvailable());
        // invokeLater leaves the test thread free to find and answer the dialog while it is open.
        SwingUtilities.invokeLater(() -> PngWalkVideoExporter.showInstallDialog(null));
        JOptionPane pane = awaitDialog("FFmpeg Not Available");
        assertTrue(pane.getMessage().toString().contains("sudo apt install ffmpeg"));
        answer(pane, JOptionPane.OK_OPTION);
    }

    @Test
    public void theDialogSaysWhenThereIsNothingToExport() throws Exception {
        SwingUtilities.invokeLater(() -> PngWalkVideoExporter.showDialog(null,
                new WalkImageSequence(new ArrayList<WalkImage>())));
        // "Message" is the title JOptionPane gives a plain message dialog.
        JOptionPane pane = awaitDialog("Message");
        assertEquals("There are no images to export.", pane.getMessage());
        answer(pane, JOptionPane.OK_OPTION);
    }

    @Test
    public void theDialogRefusesInvalidSettings() throws Exception {
        WalkImageSequence seq = new WalkImageSequence(Arrays.asList(image(0, 64, 40, null, null)));
        // Called on the test thread, and expected to return while its dialog is still open.
        PngWalkVideoExporter.showDialog(null, seq);
        JOptionPane options = awaitDialog("Write PNGWalk to MP4");
        JPanel panel = (JPanel) options.getMessage();
        // A zero in the settings panel's text field at index 3 must be refused rather than
        // exported.
        SwingUtilities.invokeAndWait(() -> ((JTextField) panel.getComponent(3)).setText("0"));
        answer(options, JOptionPane.OK_OPTION);
        JOptionPane error = awaitDialog("Invalid settings");
        assertEquals("Invalid playback speed, duration or quality.", error.getMessage());
        answer(error, JOptionPane.OK_OPTION);
        // A refused setting must write nothing.
        assertEquals(new ArrayList<String>(), leftInFolder());
    }

    @Test
    public void theDialogWritesTheVideoToTheChosenFile() throws Exception {
        WalkImageSequence seq = new WalkImageSequence(Arrays.asList(
                image(0, 64, 40, null, null), image(1, 64, 40, null, null)));
        JFrame frame = new JFrame("walk");
        JPanel parent = new JPanel();
        frame.add(parent);
        PngWalkVideoExporter.showDialog(parent, seq);
        answer(awaitDialog("Write PNGWalk to MP4"), JOptionPane.OK_OPTION);
        JFileChooser chooser = awaitDialog("Save PNGWalk Video");
        SwingUtilities.invokeAndWait(() -> {
            // The name has no extension; the video is expected at walk.mp4.
            chooser.setSelectedFile(new File(folder.getRoot(), "walk"));
            chooser.approveSelection();
        });
        JOptionPane done = awaitDialog("Message");
        File mp4 = new File(folder.getRoot(), "walk.mp4");
        assertEquals("Video written to:\n" + mp4, done.getMessage());
        answer(done, JOptionPane.OK_OPTION);
        frame.dispose();
        List<Double> times = probe(mp4);
        // Two untimed images with the dialog's settings as shown give a video of about 0.4 s.
        assertNear(0.4, times.get(times.size() - 1), 2);
    }
}
