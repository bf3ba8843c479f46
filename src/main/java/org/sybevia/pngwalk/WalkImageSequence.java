/*
 * Holds a walk's images in order and hands each one out by its zero-based index.
 */
package org.sybevia.pngwalk;

import java.util.ArrayList;
import java.util.List;

/**
 * The images of a walk, in order.
 */
public class WalkImageSequence {

    private final List<WalkImage> images;

    public WalkImageSequence( List<WalkImage> images ) {
        // Copied, so later changes to the caller's list do not reach the sequence.
        this.images = new ArrayList<>( images );
    }

    public int size() {
        return images.size();
    }

    public WalkImage imageAt( int i ) {
        return images.get( i );
    }
}
