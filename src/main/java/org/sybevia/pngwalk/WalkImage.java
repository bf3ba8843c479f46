package org.sybevia.pngwalk;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.zentador.datum.DatumRange;

/**
 * One image of a walk, with the time range it covers.
 */
public class WalkImage {

    private final File file;
    private final DatumRange range;
    private BufferedImage image;

    /**
     * @param file the image file.
     * @param range the time range, or null for an image with no timestamp.
     */
    public WalkImage( File file, DatumRange range ) {
        this.file = file;
        this.range = range;
    }

    /**
     * Read the image on first use and keep it.
     * @throws IOException if the file cannot be read as an image.
     */
    public BufferedImage getImage() throws IOException {
        if ( image == null ) {
            image = ImageIO.read( file );
            if ( image == null ) {
                throw new IOException( "Not a readable image: " + file );
            }
        }
        return image;
    }

    public DatumRange getDatumRange() {
        return range;
    }
}
