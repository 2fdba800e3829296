package com.ixdenix.toquesparawhatsapp;

/**
 * A track-info load that runs off the main thread (an AsyncTask, whose cancel(boolean) it declares).
 */
interface BackgroundTask extends TrackInfoLoadTask {
}
