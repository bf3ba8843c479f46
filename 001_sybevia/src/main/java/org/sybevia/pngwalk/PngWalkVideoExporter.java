package org.sybevia.pngwalk;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import org.zentador.util.monitor.ProgressMonitor;

public final class PngWalkVideoExporter {
    private static final String FFMPEG = "ffmpeg";

private PngWalkVideoExporter() {
}

private static Boolean ffmpegAvailable = null;

/**
 * Check if ffmpeg is installed. Runs "ffmpeg -version" and checks exit code.
 * @return true if ffmpeg is available on PATH.
 */
public static synchronized boolean isFFmpegAvailable() {
    if (ffmpegAvailable != null) {
        return ffmpegAvailable;
    }

    Process process = null;
    try {
        process = new ProcessBuilder(FFMPEG, "-version")
            .redirectErrorStream(true)
            .start();

        // A hung ffmpeg counts as unavailable after 5 seconds and is killed in finally.
        boolean finished = process.waitFor(5, TimeUnit.SECONDS);
        return finished && process.exitValue() == 0;
    } catch (IOException ex) {
        return false;
    } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        return false;
    } finally {
        if (process != null && process.isAlive()) {
            process.destroyForcibly();
        }
    }
}

/**
 * Show a dialog explaining how to install ffmpeg.
 * Call this on the Swing EDT.
 * @param parent the parent component for the dialog
 */
public static void showInstallDialog(Component parent) {
    JOptionPane.showMessageDialog(parent,
        "<html>"
        + "<h2>FFmpeg is required</h2>"
        + "PNGWalk uses FFmpeg to create MP4 videos.<br><br>"
        + "<b>Linux (Ubuntu, Debian, Mint):</b><br>"
        + "<tt>sudo apt install ffmpeg</tt><br><br>"
        + "<b>macOS (Homebrew):</b><br>"
        + "<tt>brew install ffmpeg</tt><br><br>"
        + "<b>Windows:</b><br>"
        + "<tt>winget install Gyan.FFmpeg</tt><br><br>"
        + "See https://ffmpeg.org/download.html<br><br>"
        + "Make sure ffmpeg is on your PATH,<br>"
        + "then restart Sybevia."
        + "</html>",
        "FFmpeg Not Available",
        JOptionPane.INFORMATION_MESSAGE);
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
        
        boolean success = process.exitValue() == 0;
        if (!success) {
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
