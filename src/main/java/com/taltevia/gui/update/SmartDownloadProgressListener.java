/*
 * Progress callback receiving the downloaded size so far, compared against totals.
 */
package com.taltevia.gui.update;

public interface SmartDownloadProgressListener {
    public void onDownloadSize(int size);
}
