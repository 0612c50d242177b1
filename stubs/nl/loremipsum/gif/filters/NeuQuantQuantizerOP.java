// Stand-in for the NeuQuant colour quantiser filter of the nl.loremipsum GIF library (not served by any registry).
// Own small replacement: median cut over a 15-bit colour histogram instead of the neural network.
package nl.loremipsum.gif.filters;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reduces an image to at most 256 colours, e.g. for GIFEncoder; src and dst may be the same
 * image. Pixels with alpha below 128 become fully transparent, the others opaque in one of at
 * most 255 colours, so the transparent entry still fits into a 256 colour palette.
 */
public class NeuQuantQuantizerOP
{
    private static final int MAX_COLOURS = 255;

    public BufferedImage filter(BufferedImage src, BufferedImage dst)
    {
        int w = src.getWidth();
        int h = src.getHeight();
        if (dst == null)
            dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int[] argb = src.getRGB(0, 0, w, h, null, 0, w);

        Set<Integer> distinct = new HashSet<>();
        for (int i = 0; i < argb.length; i++)
        {
            argb[i] = (argb[i] >>> 24) < 128 ? 0 : argb[i] | 0xff000000;
            if (argb[i] != 0 && distinct.size() <= MAX_COLOURS)
                distinct.add(argb[i]);
        }
        if (distinct.size() > MAX_COLOURS)
            quantize(argb);
        dst.setRGB(0, 0, w, h, argb, 0, w);
        return dst;
    }

    /** Histogram cell (5 bits per channel) of an opaque colour. */
    private static int cell(int c)
    {
        return ((c >> 9) & 0x7c00) | ((c >> 6) & 0x3e0) | ((c >> 3) & 0x1f);
    }

    private static int channel(int cell, int ch)
    {
        return (cell >> (10 - 5 * ch)) & 0x1f;
    }

    private void quantize(int[] argb)
    {
        int[] count = new int[32768];
        long[][] sum = new long[3][32768];
        for (int c : argb)
        {
            if (c == 0)
                continue;
            int cell = cell(c);
            count[cell]++;
            sum[0][cell] += (c >> 16) & 0xff;
            sum[1][cell] += (c >> 8) & 0xff;
            sum[2][cell] += c & 0xff;
        }
        List<List<Integer>> boxes = new ArrayList<>();
        List<Integer> all = new ArrayList<>();
        for (int cell = 0; cell < count.length; cell++)
            if (count[cell] > 0)
                all.add(cell);
        boxes.add(all);

        // Split the box with the most pixels (of those with more than one cell) at the weighted
        // median of its widest channel until there are enough boxes.
        while (boxes.size() < MAX_COLOURS)
        {
            List<Integer> box = null;
            long best = -1;
            for (List<Integer> b : boxes)
            {
                long pixels = 0;
                for (int cell : b)
                    pixels += count[cell];
                if (b.size() > 1 && pixels > best)
                {
                    best = pixels;
                    box = b;
                }
            }
            if (box == null)
                break;
            int ch = widestChannel(box);
            box.sort((a, b) -> channel(a, ch) - channel(b, ch));
            long half = best / 2;
            long acc = 0;
            int split = 1;
            for (int i = 0; i < box.size() - 1; i++)
            {
                acc += count[box.get(i)];
                split = i + 1;
                if (acc >= half)
                    break;
            }
            List<Integer> upper = new ArrayList<>(box.subList(split, box.size()));
            box.subList(split, box.size()).clear();
            boxes.add(upper);
        }

        int[] palette = new int[32768];
        for (List<Integer> box : boxes)
        {
            long n = 0, r = 0, g = 0, b = 0;
            for (int cell : box)
            {
                n += count[cell];
                r += sum[0][cell];
                g += sum[1][cell];
                b += sum[2][cell];
            }
            int colour = 0xff000000 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
            for (int cell : box)
                palette[cell] = colour;
        }
        for (int i = 0; i < argb.length; i++)
        {
            if (argb[i] != 0)
                argb[i] = palette[cell(argb[i])];
        }
    }

    private static int widestChannel(List<Integer> box)
    {
        int bestCh = 0;
        int bestRange = -1;
        for (int ch = 0; ch < 3; ch++)
        {
            int min = 31, max = 0;
            for (int cell : box)
            {
                min = Math.min(min, channel(cell, ch));
                max = Math.max(max, channel(cell, ch));
            }
            if (max - min > bestRange)
            {
                bestRange = max - min;
                bestCh = ch;
            }
        }
        return bestCh;
    }
}
