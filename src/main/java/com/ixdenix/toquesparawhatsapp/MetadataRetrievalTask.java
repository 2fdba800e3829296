/*
 * Reads the tags of an audio asset off the main thread with MediaMetadataRetriever and hands the
 * resulting AudioMetadata to a listener on the main thread. doInBackground takes the asset's file
 * descriptor as its first parameter. onPostExecute delivers the result only if the task was not
 * cancelled and the listener is still set.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataRetrievalTask extends AsyncTask implements BackgroundTask {
    private MetadataListener metadataListener;

    public MetadataRetrievalTask(MetadataListener listener) {
        this.metadataListener = listener;
    }

    protected final Object doInBackground(Object[] params) {
        // A null descriptor skips extraction and yields AudioMetadata.empty().
        AssetFileDescriptor fileDescriptor = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        if (fileDescriptor != null) {
            try {
                // Offset and length select the asset's own byte range inside the packaged file
                // that the descriptor points into.
                retriever.setDataSource(
                        fileDescriptor.getFileDescriptor(),
                        fileDescriptor.getStartOffset(),
                        fileDescriptor.getLength()
                );
                String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                // The album artist is used when the track has no artist tag.
                if (artist == null) {
                    artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
                }
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                // Tags the file lacks come back as null from extractMetadata and go to the builder
                // as they are.
                return new MetadataBuilder().title(title).artist(artist).album(album).year(year)
                        .duration(duration).genre(genre).build();
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    // The finally block runs on success and on failure, so the retriever is
                    // released on every path. A caught extraction error falls through to the empty
                    // result.
                    retriever.release();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return AudioMetadata.empty();
    }

    protected final void onCancelled() {
        // Clearing the listener here keeps a cancelled task from reporting, even if onPostExecute
        // still runs.
        this.metadataListener = null;
    }

    protected final void onPostExecute(Object result) {
        AudioMetadata metadata = (AudioMetadata) result;

        if (!isCancelled() && this.metadataListener != null) {
            this.metadataListener.onMetadataResult(metadata);
        }
    }
}
