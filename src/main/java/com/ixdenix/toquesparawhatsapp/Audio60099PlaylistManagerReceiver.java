/*
 * Applies results from Audio60099_PlaylistManager to the Audio60099 screen and keeps the playback
 * service in step with them. PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's current
 * playlist in the activity, re-apply the screen's repeat and shuffle modes, call
 * synchronizePlaylist to line it up with the service's playlist, and redraw the list; only the
 * loaded path saves. PLAYLIST_NOT_LOADED starts an expansion, and an ERROR whose status is
 * ERROR_EXPANDING hides the progress indicator. synchronizePlaylist works on activity.playlist
 * after the swap, while the hand-over decision is made on the old one, so the order of steps in
 * each branch matters.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The broadcast receiver for messages delivered from the
 * PlaylistManager.
 */
public class Audio60099PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * The activity.
     */
    final Audio60099 activity;
    
    /**
     * Called to create the broadcast receiver.
     * 
     * @param activity the activity for which this receiver is created
     */
    public Audio60099PlaylistManagerReceiver(Audio60099 activity) {
        // The receiver shares this activity's playlist, audioService and views, and it replaces
        // activity.playlist on load or expansion.
        this.activity = activity;
    }
    
    /**
     * Receives a broadcast.
     * 
     * @param context the context
     * @param intent the broadcast
     */
    @Override
    public void onReceive(Context context, final Intent intent) {
        // process the broadcast action
        final String action = intent.getAction();
        // shouldStartPlayback is computed against the old activity.playlist before it is replaced
        // below. LOADED and EXPANDED both take the new playlist from Audio60099_PlaylistManager's
        // static slot.
        if ("com.ixdenix.toquesparawhatsapp.Audio60099.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
            // For example, with no service connected the result is false. With a connected service
            // that holds no playlist it is true, so the new list is handed over after
            // synchronizing.
            boolean shouldStartPlayback = (activity.audioService != null) ?
                (((activity.audioService.getPlaylist() == null) ||
                 activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) :
                false;
            // Read before the swap, so the user's current modes override whatever the loaded
            // playlist carries.
            final RepeatMode repeatMode = activity.getRepeatMode();
            final ShuffleMode shuffleMode = activity.getShuffleMode();
            
            // The playlist is read from the manager's static getter, not from anything carried in
            // the intent's extras.
            Playlist playlist = Audio60099_PlaylistManager.getCurrentPlaylist();
            // With an empty slot nothing changes and the activity keeps its previous playlist.
            if (playlist != null) {
                // use the retrieved playlist
                activity.playlist = playlist;
                
                // restore the previous shuffle and repeat mode
                activity.playlist.setRepeatMode(repeatMode);
                // The modes are set on the new object before synchronizePlaylist, so any playlist
                // the service receives already carries the screen's modes.
                activity.playlist.setShuffleMode(shuffleMode);                

                // evolve the current playlist from the new one,
                // if we are currently playing one
                synchronizePlaylist();

                // display the playlist
                activity.updateListView(activity.getListView());

                // save the playlist
                activity.savePlaylist();

                // hand the playlist to the service
                if (shouldStartPlayback) {
                    // The service gets the playlist only when it had none or the same one, so a
                    // different playlist that is playing is not replaced.
                    activity.audioService.setPlaylist(activity.playlist);
                    // shouldStartPlayback requires a connected service, so audioService is not
                    // null here.
                    activity.audioService.applyChanges();
                }
            }
        } else if ("com.ixdenix.toquesparawhatsapp.Audio60099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // start the task to expand the playlist;
            // the completion of this will save the playlist
            activity.expandPlaylist();                                   
        } else if ("com.ixdenix.toquesparawhatsapp.Audio60099.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            // determine if we need to hand the playlist to the service later on
            boolean shouldStartPlayback = (activity.audioService != null) ?
                (((activity.audioService.getPlaylist() == null) ||
                 activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) :
                false;
            // Same order as for LOADED: decide before the swap, then apply the current modes.
            final RepeatMode repeatMode = activity.getRepeatMode();
            final ShuffleMode shuffleMode = activity.getShuffleMode();
            
            // As in LOADED, the playlist comes from the manager's static getter, not from the
            // intent.
            Playlist playlist = Audio60099_PlaylistManager.getCurrentPlaylist();
            // Unlike LOADED, this result is not saved here; expandPlaylist already asked the
            // service to save after expanding.
            if (playlist != null) {
                // use the retrieved playlist
                activity.playlist = playlist;
                
                // restore the previous shuffle and repeat mode
                activity.playlist.setRepeatMode(repeatMode);
                // The modes are applied before synchronizing, in the same order as in the loaded
                // branch.
                activity.playlist.setShuffleMode(shuffleMode);                

                // evolve the current playlist from the new one,
                // if we are currently playing one
                synchronizePlaylist();

                // display the playlist
                activity.updateListView(activity.getListView());

                // hand the playlist to the service
                if (shouldStartPlayback) {
                    // synchronizePlaylist may already have given this same object to the service;
                    // this call hands it over again whenever the decision made before the swap
                    // allows.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.applyChanges();
                }
            }
            
            // get rid of the progress indicator
            activity.hideProgress();
        } else if ("com.ixdenix.toquesparawhatsapp.Audio60099.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
            // nothing to do
        } else if ("com.ixdenix.toquesparawhatsapp.Audio60099.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
            // STATUS is read under the shared PlaylistManager extra key, which lacks the
            // Audio60099 part that the action strings carry.
            String statusText = intent.getStringExtra(
                    "com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.STATUS");
            // The exception from valueOf is not caught here, so it propagates out of onReceive.
            if (statusText != null) {
                // STATUS must be a PlaylistStatus name, or valueOf throws. Only ERROR_EXPANDING
                // hides the spinner.
                PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                // Any status other than ERROR_EXPANDING leaves the progress indicator as it is.
                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideProgress();
                        break;
                    default:
                        // nothing to do
                        break;
                }
            }
        }
    }
    
    /**
     * Synchronizes the service's playlist with the fresh one, if
     * we are currently playing, thus ensuring that 
     * the track indices remain valid.
     */
    private void synchronizePlaylist() {
        // check if we have a valid audio service and playlist
        Playlist freshPlaylist = activity.playlist;
        // Nothing happens without a connected service and a fresh playlist.
        boolean needSync = (activity.audioService != null) &&
            (freshPlaylist != null);
        // The fresh playlist is activity.playlist itself, so any index change below is also seen
        // by the screen.
        if (needSync) {
            // check if the audio service has its own playlist
            Playlist serviceList = activity.audioService.getPlaylist();
            // When the service has no playlist, the index work and listener hand-over are skipped,
            // and the service simply receives the fresh list.
            if (serviceList != null) {
                // if they are identical, we don't have to do anything
                Playlist.isDebugEnabled();
                // When the playlists are equal, the indices already match and only the order is
                // copied.
                if (!serviceList.isIdentical(activity.playlist)) {
                    // if the playlists are not the same, leave the playlist alone
                    if (!serviceList.isSamePlaylist(freshPlaylist)) {
                        // they're not the same playlist; bail
                        return;
                    }
                    
                    // if the item at the service's index in the fresh list
                    // is the service's current item, keep its index;
                    // otherwise look the item up in the fresh playlist
                    int index = serviceList.getCurrentIndex();
                    // The service's index is kept if it points at the item playing in the fresh
                    // playlist.
                    // Otherwise the playing item is looked up in the fresh playlist, first as an
                    // item, then by source. For example, if the playing item is now at position 5
                    // in the fresh playlist, 5 becomes current.
                    if ((index == -1) || !AudioItem.isSameItem(freshPlaylist.getItem(index), 
                            activity.audioService.getCurrentItem())) {
                        // The -1 test comes first, so getItem is never asked for index -1.
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        // Both lookups search the fresh list, never the service's, so any index
                        // found is valid for the list that is about to replace it.
                        if (currentItem != null) {
                            // get the index from the fresh playlist
                            index = freshPlaylist.indexOf(currentItem);
                            
                            // if the item is not present, look it up by its source
                            index = (index != -1) ?
                                index : 
                                freshPlaylist.indexOfUri(currentItem.getUri());
                        } else {
                            // no current item in the service;
                            // leave the fresh playlist as is
                            index = -1;
                        }
                    }
                    
                    // make the index current if it is valid
                    if (freshPlaylist.isValidIndex(index)) {
                        // An invalid index, such as -1, leaves the fresh playlist's current index
                        // unchanged.
                        freshPlaylist.setCurrentIndex(index);
                    } 
                } 
                
                // carry the service's ordering over to the fresh playlist
                freshPlaylist.setListener(activity.audioService.getListener());
            }
            
            // link the fresh playlist to the audio service,
            // replacing the existing one in it 
            activity.audioService.setPlaylist(freshPlaylist);
            // Reset after the service's playlist is replaced.
            activity.audioService.applyChanges();
        }
    }
}
