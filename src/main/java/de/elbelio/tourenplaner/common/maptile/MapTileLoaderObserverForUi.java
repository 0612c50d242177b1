/*
 * Turns tile-loader callbacks into Swing repaints. Each onTileAvailable counts an arrival and
 * queues this object on the event dispatch thread. There, run drains the count and, if it was
 * above zero, repaints the map panel once.
 */
package de.elbelio.tourenplaner.common.maptile;

import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.WindowBuffer;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapTileLoaderObserverForUi implements MapTileLoaderObserver, Runnable {

    private final static Logger LOG = LoggerFactory.getLogger(MapTileLoaderObserverForUi.class);
    
    private final GMMapPanel gmMapPanel;
    
    private final WindowBuffer.MFWindowBuffer backgroundBuf;
    
    private final WindowBuffer qdtpBuf;
    
    /**
     * Tile arrivals since the last run; getAndSet(0) takes and resets it in one atomic step.
     */
    AtomicInteger updates = new AtomicInteger();
    
    AtomicInteger running = new AtomicInteger(0);

    final ScheduledExecutorService timer = new ScheduledThreadPoolExecutor(1);

    public MapTileLoaderObserverForUi(final GMMapPanel gmMapPanel, WindowBuffer.MFWindowBuffer backgroundBuf, WindowBuffer qdtpBuf) {
        this.gmMapPanel = gmMapPanel;
        this.backgroundBuf = backgroundBuf;
        this.qdtpBuf=qdtpBuf;
    }

    /**
     * Ein Bild liegt vor und muss angezeigt werden.
     */
    @Override
    public synchronized void onTileAvailable(Boolean complete) {
        updates.incrementAndGet();
        this.running.get();
        // Arrivals coalesce: if three tiles arrive before the queue runs, the first run sees 3 and
        // repaints once, and the other two see 0.
        SwingUtilities.invokeLater(this);
    }

    /**
     * Neuzeichnen im Swing-Thread, sofern seit dem letzten Aufruf neue Bilder eingetroffen sind.
     */
    @Override
    public synchronized void run() {
        int pendingUpdates = updates.getAndSet(0);
        if (pendingUpdates > 0) {
            // Set before repaint, which only schedules painting, so the flag is already in place
            // when the paint happens.
            qdtpBuf.reuseOnNextPaint();
            gmMapPanel.repaint();
        }
        running.set(0);
    }

}
