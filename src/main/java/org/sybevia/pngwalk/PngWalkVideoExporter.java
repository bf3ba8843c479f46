/*
 * Turns a sequence of walk images into an MP4 video by writing each image as a PNG frame and
 * handing them to the external ffmpeg program. The public dialog entry point first checks on a
 * background thread whether ffmpeg can be started. It then asks on the Swing event thread for
 * timing and quality settings and a destination file, and finally runs export on a worker thread.
 * Export writes the frames and a concat list with one duration per frame into a temporary
 * directory, then encodes into a temporary file beside the destination. On success that file is
 * moved over the destination; temporary files are always deleted.
 */
package org.sybevia.pngwalk;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.zentador.components.DasProgressPanel;
import org.zentador.datum.DatumRange;
import org.zentador.datum.Units;
import org.zentador.util.monitor.NullProgressMonitor;
import org.zentador.util.monitor.ProgressMonitor;

/**
 * Exports PNGWalk images to an MP4 video using the external FFmpeg program.
 * See https://ffmpeg.org/download.html for installation instructions.
 */
public final class PngWalkVideoExporter {
    
    /**
     * Bare program name, so starting it depends on ffmpeg being found on the PATH.
     */
    private static final String FFMPEG = "ffmpeg";
    
    /**
     * Every member is static, so no instances are needed.
     */
    private PngWalkVideoExporter() {
    }
    
    /**
     * Show a dialog to write the PNGWalk images to an MP4 video using FFmpeg.
     * @param parent the owning component.
     * @param seq the images to export.
     */
    public static void showDialog( final Component parent, final WalkImageSequence seq ) {
        
        // Returns before any thread is started when there is nothing to encode.
        if ( seq == null || seq.size() == 0 ) {
            JOptionPane.showMessageDialog( parent, "There are no images to export.");
            return;
        }
        
        /* Check on a worker thread to keep the user interface responsive. */
        Thread checkThread = new Thread( () -> {
            // The check may block for up to five seconds, which is why it runs here and not on the
            // event thread.
            final boolean available = isFFmpegAvailable();
            
            // Dialogs are Swing components, so the result is handed back to the event thread
            // before any is shown.
            SwingUtilities.invokeLater( () -> {
                if ( available ) {
                    showExportOptions( parent, seq );
                } else {
                    showInstallDialog( parent );
                }
            });
        }, "pngwalk-ffmpeg-check" );
        // Daemon, so a check that is still running does not keep the JVM alive at exit.
        checkThread.setDaemon( true );
        checkThread.start();
    }
    
    /**
     * Runs on the event thread: collects the settings, validates them, asks for the file and
     * confirms any overwrite, then starts export on a separate thread with a framed progress
     * monitor.
     */
    private static void showExportOptions( final Component parent, final WalkImageSequence seq ) {
        
        final JCheckBox realTime = new JCheckBox( "Use image timestamps", true );
        final JTextField speed = new JTextField( "1.0", 8 );
        final JTextField duration = new JTextField( "0.2", 8 );
        final JTextField quality = new JTextField( "18", 8 );
        
        // Zero rows with two columns puts each label on the left of its field, one pair per row.
        JPanel options = new JPanel( new GridLayout( 0, 2, 8, 8 ) );
        options.add( new JLabel("Timing:") );
        options.add( realTime );
        options.add( new JLabel("Playback speed (1 = real-time):") );
        options.add( speed );
        options.add( new JLabel("Fixed/fallback duration (seconds):") );
        options.add( duration );
        options.add( new JLabel("Quality (CRF, lower is better):") );
        options.add( quality );
        
        int result = JOptionPane.showConfirmDialog( parent, options,
            "Write PNGWalk to MP4", JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE );
        if ( result != JOptionPane.OK_OPTION ) {
            return;
        }
        
        final double speedValue;
        final double durationValue;
        final int qualityValue;
        
        // NumberFormatException is a subclass of IllegalArgumentException, so parse errors and the
        // range check below share one catch.
        try {
            speedValue = Double.parseDouble( speed.getText() );
            durationValue = Double.parseDouble( duration.getText() );
            qualityValue = Integer.parseInt( quality.getText() );
            // Speed must be positive and finite because frameDuration divides by it; 51 is the top
            // of the x264 CRF range.
            if ( !Double.isFinite( speedValue ) || speedValue <= 0 ||
                 !Double.isFinite( durationValue ) || durationValue <= 0 ||
                 qualityValue < 0 || qualityValue > 51 ) {
                throw new IllegalArgumentException();
            }
        } catch ( IllegalArgumentException ex ) {
            JOptionPane.showMessageDialog( parent, "Invalid playback speed, duration or quality.",
                "Invalid settings", JOptionPane.ERROR_MESSAGE );
            return;
        }
        
        /* The user chooses the actual MP4 destination only after the settings are valid. */
        final JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Save PNGWalk Video");
        fc.setFileFilter( new FileNameExtensionFilter( "MP4 video", "mp4" ) );
        fc.setSelectedFile( new File("pngwalk.mp4") );
        if ( fc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION ) {
            return;
        }
        
        File selected = fc.getSelectedFile();
        // The check ignores case, so "orbit" becomes "orbit.mp4" while "ORBIT.MP4" is kept as it
        // is.
        if ( !selected.getName().toLowerCase( Locale.ROOT ).endsWith(".mp4") ) {
            selected = new File( selected.getPath() + ".mp4" );
        }
        
        final File output = selected.getAbsoluteFile();
        final boolean useTimestamps = realTime.isSelected();
        
        // Asks before any work starts; export itself replaces an existing file without asking.
        if ( output.exists() ) {
            int confirm = JOptionPane.showConfirmDialog( parent, "Replace " + output.getName() + "?",
                "Overwrite existing file", JOptionPane.YES_NO_OPTION );
            if ( confirm != JOptionPane.YES_OPTION ) {
                return;
            }
        }
        
        // The monitor is shared with the worker, and its cancelled state decides whether a result
        // message appears.
        final ProgressMonitor mon = DasProgressPanel.createFramed(
            SwingUtilities.getWindowAncestor(parent), "Writing PNGWalk Video");
        
        // Export runs off the event thread and reports back through invokeLater; after a cancel
        // neither success nor failure is shown.
        Thread worker = new Thread( () -> {
            try {
                export( seq, output, useTimestamps, speedValue, durationValue, qualityValue, mon );
                if ( !mon.isCancelled() ) {
                    SwingUtilities.invokeLater( () -> {
                        JOptionPane.showMessageDialog( parent,
                            "Video written to:\n" + output );
                    });
                }
            } catch ( Exception ex ) {
                if ( !mon.isCancelled() ) {
                    SwingUtilities.invokeLater( () -> {
                        JOptionPane.showMessageDialog( parent, ex.toString(),
                            "Video export failed", JOptionPane.ERROR_MESSAGE );
                    });
                }
            }
        }, "pngwalk-video-export" );
        worker.start();
    }
    
    /**
     * Return true if the FFmpeg command-line program can be started.
     */
    public static boolean isFFmpegAvailable() {
        Process process = null;
        try {
            // "-version" prints and exits right away; stderr is merged so one reader drains
            // everything.
            process = new ProcessBuilder( FFMPEG, "-version" ).redirectErrorStream(true).start();
            Process p = process;
            // Reads the output until the stream ends so a full pipe buffer cannot stall the
            // process.
            Thread drain = new Thread( () -> {
                try ( BufferedReader in = new BufferedReader( new InputStreamReader( p.getInputStream() ) ) ) {
                    while ( in.readLine() != null ) {
                        // Discard output to keep the process from blocking.
                    }
                } catch ( IOException ignored ) {
                    // FFmpeg is verified by its process result below.
                }
            });
            drain.setDaemon( true );
            drain.start();
            // A timeout makes waitFor return false, and the short circuit then skips exitValue,
            // which throws for a process that is still running.
            return process.waitFor( 5, TimeUnit.SECONDS ) && process.exitValue() == 0;
        } catch ( IOException ex ) {
            // Start fails with IOException when the program cannot be launched, for example when
            // it is not on the PATH.
            return false;
        } catch ( InterruptedException ex ) {
            // Restores the interrupt flag so callers higher up can still see it.
            Thread.currentThread().interrupt();
            return false;
        } finally {
            // Only a process that timed out is still alive here; it is killed so it cannot linger.
            if ( process != null && process.isAlive() ) {
                process.destroyForcibly();
            }
        }
    }
    
    /**
     * Purely informational: nothing is retried, and the user must start the export again after
     * installing.
     */
    public static void showInstallDialog( final Component parent ) {
        JOptionPane.showMessageDialog( parent,
            "<html><h2>FFmpeg is required</h2>" +
            "PNGWalk uses FFmpeg to create video files.<br>" +
            "FFmpeg is free and is not bundled with Sybevia.<br><br>" +
            "<b>Linux (Debian, Ubuntu, Mint):</b><br>" +
            "<tt>sudo apt install ffmpeg</tt><br><br>" +
            "<b>macOS (Homebrew):</b><br>" +
            "<tt>brew install ffmpeg</tt><br><br>" +
            "<b>Windows:</b><br>" +
            "<tt>winget install Gyan.FFmpeg</tt><br><br>" +
            "Downloads and instructions:<br>" +
            "https://ffmpeg.org/download.html<br><br>" +
            "Make sure ffmpeg is available on your PATH,<br>" +
            "then restart Sybevia and try again.</html>",
            "FFmpeg Not Available", JOptionPane.INFORMATION_MESSAGE );
    }
    
    /**
     * Seconds that image i stays on screen. With timestamps it uses the gap to the next image's
     * start, or the last image's own width. With no usable timestamps, or with timestamps turned
     * off, it uses the fallback. The result is always divided by the playback speed.
     */
    private static double frameDuration( WalkImageSequence seq, int i, boolean realTime,
            double playbackSpeed, double fallbackDuration ) {
        double result = fallbackDuration;
        if ( realTime ) {
            DatumRange current = seq.imageAt(i).getDatumRange();
            if ( current != null ) {
                if ( i + 1 < seq.size() ) {
                    DatumRange next = seq.imageAt(i+1).getDatumRange();
                    if ( next != null ) {
                        // Start-to-start difference, so a gap between images counts toward the
                        // earlier image; e.g. starts 30 seconds apart give 30.
                        result = next.min().subtract( current.min() ).doubleValue( Units.seconds );
                    }
                } else {
                    // The last image has no successor, so the width of its own range is used
                    // instead.
                    result = current.width().doubleValue( Units.seconds );
                }
            }
        }
        // Equal or out-of-order starts give zero or negative values and bad data can give NaN; all
        // of these fall back to the fixed duration.
        if ( !Double.isFinite(result) || result <= 0.0 ) {
            result = fallbackDuration;
        }
        // E.g. 30 seconds at speed 2 gives 15; the 0.001 floor keeps every frame at least one tick
        // of the 1:1000 time base used for encoding.
        return Math.max( .001, result / playbackSpeed );
    }
    
    /**
     * Export the current sequence.
     *
     * @param seq the images to export.
     * @param output the MP4 file to write.
     * @param realTime true to use the timestamp difference between images;
     * false to use the fixed duration.
     * @param playbackSpeedMultiplier 1.0 for real time, 2.0 for twice as
     * fast, 0.5 for half as fast, and so on.
     * @param duration a non-negative, finite duration in seconds.  This is
     * used explicitly when realTime is false and as a fallback when the
     * timestamps cannot supply a valid duration.
     * @param quality the H.264 CRF value passed to FFmpeg.
     * @param mon optional progress monitor.
     * @throws IOException if FFmpeg is unavailable or returns an error.
     * @throws InterruptedException if the export is interrupted while waiting.
     */
    public static void export( WalkImageSequence seq, File output, boolean realTime,
            double playbackSpeedMultiplier, double duration, int quality,
            ProgressMonitor mon )
        throws IOException, InterruptedException {
        // Replacing null lets the rest of the method call the monitor without checks.
        if ( mon==null ) mon= new NullProgressMonitor();
        int n = seq.size();
        if ( n == 0 ) {
            throw new IOException("Empty image sequence.");
        }
        
        Path tmp = null;
        Path partialOutput = null;
        Process p = null;
        
        // 1000 ticks: 0 to 500 for writing frames, 500 to 999 for encoding, and 1000 once the file
        // is in place.
        mon.setTaskSize( 1000 );
        mon.started();
        
        try {
            // Holds the PNG frames and the frame list; it is removed in the finally block whatever
            // happens.
            tmp = Files.createTempDirectory("pngwalk-video-");
            // Created in the destination's directory so the final move stays within one file
            // system; the leading dot hides it on Unix-like systems.
            partialOutput = Files.createTempFile( output.getAbsoluteFile().getParentFile().toPath(),
                ".pngwalk-", ".mp4" );
            Path list = tmp.resolve("frames.txt");
            
            int width = 0;
            int height = 0;
            double videoDuration = 0;
            String lastFile = null;
            mon.setProgressMessage("Preparing images");
            try ( BufferedWriter w = Files.newBufferedWriter( list, StandardCharsets.UTF_8 ) ) {
                /* The concat demuxer supports a separate duration for every image. */
                w.write("ffconcat version 1.0");
                w.newLine();
                
                for ( int i = 0; i < n; i++ ) {
                    if ( mon.isCancelled() ) {
                        // Returning here still runs the finally block, so temporary files are
                        // removed and the monitor is finished, and the caller sees no exception.
                        return;
                    }
                    // The long product avoids int overflow; e.g. i=3 of n=10 gives 150, which is
                    // 30% of the preparation half.
                    mon.setTaskProgress( 500L * i / n );
                    mon.setProgressMessage("Preparing image "+(i+1)+" of "+n);
                    // getImage can return null while an image is still loading, so the loop polls
                    // every 100 ms until it arrives.
                    BufferedImage img = seq.imageAt(i).getImage();
                    while ( img==null ) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            throw new RuntimeException(ex);
                        }
                        img = seq.imageAt(i).getImage();
                    }
                    
                    /* The first image defines the frame size. The encoder pads
                     * odd dimensions before the video stream is written.
                     */
                    if ( i == 0 ) {
                        width = img.getWidth();
                        height = img.getHeight();
                    }
                    // Every frame must match the first one's size; a mismatch aborts the whole
                    // export.
                    if ( img.getWidth() != width || img.getHeight() != height ) {
                        throw new IOException("Image "+i+" has different dimensions.");
                    }
                    
                    /* Name the frames sequentially. */
                    String name = String.format( Locale.ROOT, "frame%08d.png", i );
                    // Frames are named relative to the list's directory, which is also the working
                    // directory given to ffmpeg.
                    File f = tmp.resolve(name).toFile();
                    // ImageIO.write returns false, rather than throwing, when it has no writer for
                    // the format.
                    if ( !ImageIO.write( img, "png", f ) ) {
                        throw new IOException("No PNG writer available.");
                    }
                    
                    double d = frameDuration( seq, i, realTime, playbackSpeedMultiplier, duration );
                    System.err.printf( Locale.ROOT, "Frame %d: %s, duration=%.6f seconds%n", i, seq.imageAt(i).getDatumRange(), d );

                    // The running total is the expected video length, used below to turn encoder
                    // progress into a percentage.
                    videoDuration += d;
                    w.write( "file '"+name+"'" );
                    w.newLine();
                    // Locale.ROOT forces a dot as the decimal separator whatever the user's
                    // locale.
                    w.write( String.format( Locale.ROOT, "duration %.6f", d ) );
                    w.newLine();
                    lastFile = name;
                }
                System.err.println("Expected movie duration: " + videoDuration + " seconds");
                
                /* The final image is listed once more, without a duration. */
                w.write("file '"+lastFile+"'");
                w.newLine();
            }
            
            // A cancel during the final loop step is caught here, before encoding starts.
            if ( mon.isCancelled() ) {
                return;
            }
            mon.setTaskProgress( 500 );
            mon.setProgressMessage("Encoding MP4");
            
            // "-safe 0" lifts the concat file-name checks and "-y" overwrites the empty temporary
            // file created above. The pad filter rounds odd sizes up to even, e.g. 641x480 becomes
            // 642x480, which yuv420p needs. "-vsync vfr" keeps the per-frame durations, and
            // "-progress pipe:1" writes key=value lines to stdout.
            String[] command = {
                FFMPEG, "-hide_banner", "-nostdin", "-loglevel", "error", "-y",
                "-f", "concat", "-safe", "0",
                "-i", list.toAbsolutePath().toString(),
                "-an", "-vf", "pad=ceil(iw/2)*2:ceil(ih/2)*2",
                
                /* H.264 with yuv420p at the given CRF; faststart moves the
                 * index to the front of the file.
                 */
                "-c:v", "libx264", "-preset", "medium", "-crf", String.valueOf( quality ),
                "-pix_fmt", "yuv420p", "-vsync", "vfr",
                "-enc_time_base", "1:1000", "-video_track_timescale", "1000",
                "-movflags", "+faststart",
                "-progress", "pipe:1", "-nostats", partialOutput.toAbsolutePath().toString()
            };
            
            ProcessBuilder pb = new ProcessBuilder( Arrays.asList(command) );
            pb.directory( tmp.toFile() );
            // With stderr merged, error messages arrive in the same stream the reader thread
            // parses.
            pb.redirectErrorStream(true);
            p = pb.start();
            
            // Effectively final copies so the reader lambda can capture them.
            Process ffmpegProcess = p;
            ProgressMonitor localMon= mon;
            double localVideoDuration = videoDuration;
            // StringBuffer is synchronized; the reader thread appends to it, and this thread reads
            // it after the join.
            StringBuffer messages= new StringBuffer();
            Thread outputThread = new Thread( () -> {
                try ( BufferedReader in = new BufferedReader(
                        new InputStreamReader( ffmpegProcess.getInputStream(), StandardCharsets.UTF_8 ) ) ) {
                    String line;
                    while ( ( line = in.readLine() ) != null ) {
                        if ( line.startsWith("out_time_us=") ) {
                            try {
                                // Twelve is the length of the "out_time_us=" prefix; the value is
                                // in microseconds.
                                double outSeconds= Double.parseDouble( line.substring(12) ) / 1.0e6;
                                // E.g. 5 s encoded of 20 s expected gives 500 + round(124.75) =
                                // 625; videoDuration is positive because every frame adds at least
                                // 0.001.
                                long progress = 500 + Math.round( 499 * outSeconds / localVideoDuration );
                                localMon.setTaskProgress( Math.min( 999, progress ) );
                                localMon.setProgressMessage( String.format( Locale.ROOT, "Encoding: %.1f%%",
                                    Math.min( 100, 100 * outSeconds / localVideoDuration ) ) );
                            } catch ( NumberFormatException ignored ) {
                                // Ignore optional progress fields.
                            }
                        } else if ( !line.contains("=") && messages.length() < 16384 ) {
                            messages.append( line ).append('\n');
                        }
                    }
                } catch ( IOException ignored ) {
                    // The encoder result is checked below.
                }
            }, "pngwalk-ffmpeg-output" );
            outputThread.setDaemon(true);
            outputThread.start();
            
            // Polls every 200 ms so a cancel is noticed while ffmpeg is still encoding.
            while ( !p.waitFor( 200, TimeUnit.MILLISECONDS ) ) {
                if ( mon.isCancelled() ) {
                    p.destroyForcibly();
                    // Waits for the killed process to end before the finally block deletes its
                    // files.
                    p.waitFor();
                    return;
                }
            }
            // Joining first ensures the captured error text is complete before it goes into the
            // exception.
            outputThread.join();
            
            if ( mon.isCancelled() ) {
                return;
            }
            // A nonzero exit becomes an IOException carrying ffmpeg's own messages.
            if ( p.exitValue() != 0 ) {
                throw new IOException("FFmpeg exited with status "+p.exitValue()+"\n"+messages);
            }
            /* Move the completed file into place; a failed export leaves the
             * destination untouched.
             */
            Files.move( partialOutput, output.toPath(), StandardCopyOption.REPLACE_EXISTING );
            mon.setTaskProgress( 1000 );
            mon.setProgressMessage("Finished");
        } finally {
            // Kills the encoder if an exception left it running.
            if ( p != null && p.isAlive() ) {
                p.destroyForcibly();
            }
            try {
                if ( partialOutput != null ) {
                    // After a successful move the partial file no longer exists, so this deletes
                    // only what a failed or cancelled export left behind.
                    Files.deleteIfExists(partialOutput);
                }
                deleteTemporaryDirectory(tmp);
            } finally {
                // The nested finally calls finished even if deleting the temporary files throws.
                mon.finished();
            }
        }
    }
    
    /**
     * Deletes the directory tree; reverse path order puts each file before its parent directory,
     * e.g. a frame before tmp itself. Anything that cannot be deleted now is marked for deletion
     * when the JVM exits.
     */
    private static void deleteTemporaryDirectory( Path dir ) {
        if ( dir == null ) {
            return;
        }
        try ( Stream<Path> walk = Files.walk(dir) ) {
            walk.sorted( Comparator.reverseOrder() ).forEach( p -> {
                try {
                    Files.deleteIfExists(p);
                } catch ( IOException ex ) {
                    p.toFile().deleteOnExit();
                }
            });
        } catch ( IOException ex ) {
            dir.toFile().deleteOnExit();
        }
    }
    
    /**
     * Convert an animated GIF file to MP4 using ffmpeg.
     * The output is written to a temporary file next to the target and moved
     * into place once ffmpeg finishes successfully.
     * 
     * @param gifFile the animated GIF
     * @param mp4File the output MP4 path
     * @param monitor progress monitor
     * @return true if conversion succeeded, false if it was cancelled
     * @throws IOException if ffmpeg fails or the files cannot be written
     * @throws InterruptedException if interrupted while waiting for ffmpeg
     */
    public static boolean convertGifToMp4(File gifFile, File mp4File, 
        ProgressMonitor monitor) throws IOException, InterruptedException {

        // Made absolute so getParent() is not null for a bare file name such as "out.mp4".
        Path output = mp4File.getAbsoluteFile().toPath();
        Path partialOutput = null;
        Path logFile = null;
        Process process = null;
        try {
            // The temp file sits in the target's directory so the final move stays on one filesystem,
            // and a failed or cancelled run never leaves a partial MP4 at the target.
            partialOutput = Files.createTempFile(output.getParent(),
                ".pngwalk-", ".mp4");
            logFile = Files.createTempFile("pngwalk-ffmpeg-", ".log");
            if (monitor.isCancelled()) {
                return false;
            }
            monitor.setProgressMessage("Converting animated GIF to MP4...");

            // createTempFile has already created the output file, so "-y" is needed or ffmpeg would
            // stop to ask about overwriting it.
            ProcessBuilder builder = new ProcessBuilder(
                FFMPEG,
                "-i", gifFile.getAbsolutePath(),
                "-y",                           // overwrite target automatically
                "-movflags", "faststart",       // put the index at the start of the file
                "-pix_fmt", "yuv420p",          // compatibility with most players
                "-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2",  // ensure even dimensions
                partialOutput.toString()
            );
            builder.redirectErrorStream(true);
            // Output goes to a file, not a pipe, so ffmpeg cannot block on a full pipe buffer while
            // this thread only polls; the log is read back on failure.
            builder.redirectOutput(logFile.toFile());

            process = builder.start();

            // Wait for completion, checking cancel
            while (true) {
                // Polling every 200 ms limits how long a cancel takes to act.
                if (process.waitFor(200, TimeUnit.MILLISECONDS)) {
                    // A cancel that arrives after ffmpeg finishes still returns false, and the
                    // finished output is deleted.
                    if (monitor.isCancelled()) {
                        return false;
                    }
                    break;
                }
                if (monitor.isCancelled()) {
                    process.destroyForcibly();
                    process.waitFor();
                    return false;
                }
            }

            if (process.exitValue() != 0) {
                String log = new String(Files.readAllBytes(logFile), StandardCharsets.UTF_8);
                throw new IOException("FFmpeg exited with status "
                    + process.exitValue() + "\n" + log);
            }
            Files.move(partialOutput, output, StandardCopyOption.REPLACE_EXISTING);

            return true;
        } finally {
            // Reached when an exception or interrupt leaves ffmpeg running.
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
                process.waitFor();
            }
            deleteTemporaryFile(partialOutput);
            deleteTemporaryFile(logFile);
        }
    }

    private static void deleteTemporaryFile(Path path) {
        if (path != null) {
            try {
                Files.deleteIfExists(path);
            } catch (IOException ex) {
                // Falls back to deletion at JVM exit if the file cannot be removed now.
                path.toFile().deleteOnExit();
            }
        }
    }
}
