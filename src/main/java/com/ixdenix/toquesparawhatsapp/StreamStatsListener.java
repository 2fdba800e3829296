/*
 * Single-method callback through which a stream-statistics fetch hands back its result.
 */
package com.ixdenix.toquesparawhatsapp;

/**
 * Receives, on the main thread, the statistics that RemoteTrackLoader fetched for a stream.
 */
interface StreamStatsListener {

	void onStatsResult(StreamStats stats);
}
