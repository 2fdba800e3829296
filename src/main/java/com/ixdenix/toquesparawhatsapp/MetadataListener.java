/*
 * Single callback for a finished tag read, empty metadata included.
 */
package com.ixdenix.toquesparawhatsapp;

/**
 * Receives, on the main thread, the tags that MetadataRetrievalTask or LocalTrackLoader read.
 */
interface MetadataListener {

	void onMetadataResult(AudioMetadata metadata);
}
