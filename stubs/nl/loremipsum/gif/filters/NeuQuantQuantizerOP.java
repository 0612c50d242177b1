// Stand-in for the NeuQuant colour quantiser filter of the nl.loremipsum GIF library (not served by any registry).
package nl.loremipsum.gif.filters;

import java.awt.image.BufferedImage;

/**
 * Reduces an image to at most 256 colours (NeuQuant), e.g. for GIFEncoder; src and dst may be
 * the same image.
 */
public class NeuQuantQuantizerOP
{
    public BufferedImage filter(BufferedImage src, BufferedImage dst)
    {
        throw new UnsupportedOperationException("TODO area 5");
    }
}
