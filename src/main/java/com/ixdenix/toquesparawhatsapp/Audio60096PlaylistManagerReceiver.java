/*
 * Reacts to playlist manager broadcasts for the Audio60096 screen. LOADED and EXPANDED swap in the
 * manager's current playlist, give it the screen's repeat and shuffle modes, line it up with the
 * service's playlist and redraw the list, and only LOADED saves it. NOT_LOADED calls
 * expandPlaylist, and an ERROR carrying ERROR_EXPANDING hides the progress indicator. The
 * activity's playlist and audioService fields are read and replaced directly, so the old playlist
 * has to be inspected before the swap.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlist manager results to the activity. For loaded or expanded playlists it reconciles
 * the new playlist with the one the playback service holds.
 */
public class Audio60096PlaylistManagerReceiver extends BroadcastReceiver {
 /**
  * Every branch works through this activity's playlist, audioService and views.
  */
 final Audio60096 activity;
 
 public Audio60096PlaylistManagerReceiver(Audio60096 activity) {
  super();
  this.activity = activity;
 }

 @Override
 public void onReceive(Context context, Intent intent) {
  String action = intent.getAction();
  final Playlist currentPlaylist;
  final RepeatMode repeatMode;
  final ShuffleMode shuffleMode;
  final boolean serviceWasOnPlaylist;

  if ("com.ixdenix.toquesparawhatsapp.Audio60096.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
   // Computed before activity.playlist is replaced, so it compares the service against the old
   // playlist. It is also true when the service has no playlist yet.
   serviceWasOnPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || 
        activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
   // Modes come from the activity, so the stored playlist's own repeat and shuffle settings are
   // overridden.
   repeatMode = activity.getRepeatMode();
   shuffleMode = activity.getShuffleMode();
   // The playlist comes from the manager's static getter, not from the intent's extras. A null
   // result leaves the activity's playlist, the service and the list view unchanged.
   currentPlaylist = Audio60096_PlaylistManager.getCurrentPlaylist();
   
   if (currentPlaylist != null) {
    activity.playlist = currentPlaylist;

    activity.playlist.setRepeatMode(repeatMode);
    activity.playlist.setShuffleMode(shuffleMode);
    
    // currentPlaylist is already known to be non-null here, so only the service connection decides
    // this step.
    if (activity.audioService != null && currentPlaylist != null) {
     Playlist audioServicePlaylist = activity.audioService.getPlaylist();
     // A different playlist in the service is left untouched.
     boolean keepServicePlaylist = false;
     if (audioServicePlaylist != null) {
      
      // For the same playlist in a different state, the service's current track is located in the
      // new list. A stale or unset index leads to a search by item, then by path. The cursor moves
      // only when the index found is valid.
      Playlist.isDebugEnabled();
      // activity.playlist and currentPlaylist are the same object now. When the service already
      // holds an identical list, the index search is skipped, but the listener is still handed
      // over below.
      if (!audioServicePlaylist.isIdentical(activity.playlist)) {
       if (audioServicePlaylist.isSamePlaylist(currentPlaylist)) {
        int serviceIndex = audioServicePlaylist.getCurrentIndex();
        // For example, if the service index is 3 but item 3 of the new list is not the current item,
        // the lookup runs on the new list.
        if (serviceIndex == -1 || !AudioItem.isSameItem(currentPlaylist.getItem(serviceIndex), activity.audioService.getCurrentItem())) {
         AudioItem item = activity.audioService.getCurrentItem();
         if (item != null) {
          // Two lookups run against the new list: first by the item, then by its URI.
          serviceIndex = currentPlaylist.indexOf(item);
          if (serviceIndex == -1) {
           serviceIndex = currentPlaylist.indexOfUri(item.getUri());
          }
         }
         else {
          serviceIndex = -1;
         }
        }
        // For example, if the service's index of 3 points at a different item and the playing item
        // is found at 5 in the new list, 5 becomes current. If neither lookup finds it, the new
        // list keeps its own index.
        if (currentPlaylist.isValidIndex(serviceIndex)) {
         currentPlaylist.setCurrentIndex(serviceIndex);
        }
       }
       else {
        // With this flag set, the service keeps its list and listener, and applyChanges is not
        // called from this block.
        keepServicePlaylist = true;
       }
      }

      if (!keepServicePlaylist) {
       // The new playlist takes over the service's listener before it replaces the service's list.
       currentPlaylist.setListener(activity.audioService.getListener());
      }
     }

     if (!keepServicePlaylist) {
      // Reached when the service had no playlist, an identical one, or the same one in a different
      // state. applyChanges follows setPlaylist everywhere in this receiver.
      activity.audioService.setPlaylist(currentPlaylist);
      activity.audioService.applyChanges();
     }
    }

    // The view is rebuilt from activity.playlist, which now holds the loaded list.
    activity.updatePlaylistView(activity.getListView());
    // A freshly loaded playlist is written back to the JSON file.
    activity.savePlaylist();

    // This flag is true only with a connected service, so audioService is not null here.
    // activity.playlist is the same object as currentPlaylist.
    if (serviceWasOnPlaylist) {
     activity.audioService.setPlaylist(activity.playlist);
     activity.audioService.applyChanges();
    }
   }
  }
  else if ("com.ixdenix.toquesparawhatsapp.Audio60096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
   // With no usable saved copy, the playlist is rebuilt from the resource arrays.
   activity.expandPlaylist();
  }
  else if ("com.ixdenix.toquesparawhatsapp.Audio60096.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
   // Decided from the old playlist, as in the loaded branch. This branch then follows the same
   // steps without saving.
   serviceWasOnPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || 
            activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
   
   repeatMode = activity.getRepeatMode();
   shuffleMode = activity.getShuffleMode();
   // This also comes from the manager's static getter; a null result skips straight to hiding the
   // progress indicator.
   currentPlaylist = Audio60096_PlaylistManager.getCurrentPlaylist();
   
   if (currentPlaylist != null) {
    activity.playlist = currentPlaylist;

    activity.playlist.setRepeatMode(repeatMode);
    activity.playlist.setShuffleMode(shuffleMode);
    
    if (activity.audioService != null && currentPlaylist != null) {
     Playlist audioServicePlaylist = activity.audioService.getPlaylist();
     // A different playlist in the service is left untouched.
     boolean keepServicePlaylist = false;
     if (audioServicePlaylist != null) {
      
      Playlist.isDebugEnabled();
      // As in the loaded branch, an identical list skips the index search and only hands over the
      // listener.
      if (!audioServicePlaylist.isIdentical(activity.playlist)) {
       
       if (audioServicePlaylist.isSamePlaylist(currentPlaylist)) {
        int serviceIndex = audioServicePlaylist.getCurrentIndex();
        if (serviceIndex == -1 || !AudioItem.isSameItem(currentPlaylist.getItem(serviceIndex), activity.audioService.getCurrentItem())) {
         AudioItem item = activity.audioService.getCurrentItem();
         if (item != null) {
          serviceIndex = currentPlaylist.indexOf(item);
          if (serviceIndex == -1) {
           serviceIndex = currentPlaylist.indexOfUri(item.getUri());
          }
         }
         else {
          serviceIndex = -1;
         }
        }
        // An index of -1 from both lookups fails this check, so the expanded list keeps its own
        // current index.
        if (currentPlaylist.isValidIndex(serviceIndex)) {
         currentPlaylist.setCurrentIndex(serviceIndex);
        }
       }
       else {
        keepServicePlaylist = true;
       }
      }

      if (!keepServicePlaylist) {
       // Skipped only when the service holds an unrelated playlist.
       currentPlaylist.setListener(activity.audioService.getListener());
      }
     }

     if (!keepServicePlaylist) {
      activity.audioService.setPlaylist(currentPlaylist);
      activity.audioService.applyChanges();
     }
    }

    // This branch never calls savePlaylist.
    activity.updatePlaylistView(activity.getListView());

    // This needs a connected service, because the flag was false without one.
    if (serviceWasOnPlaylist) {
     activity.audioService.setPlaylist(activity.playlist);
     activity.audioService.applyChanges();
    }
   }

   // Progress is hidden even when the manager delivered no playlist.
   activity.hideProgress();
  }
  else if (!"com.ixdenix.toquesparawhatsapp.Audio60096.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
    && "com.ixdenix.toquesparawhatsapp.Audio60096.PlaylistManager.broadcast.ERROR".equals(action)) {
   // A PLAYLIST_SAVED broadcast matches no branch and changes nothing. STATUS is read under the
   // shared PlaylistManager extra key, which lacks the Audio60096 part that the action strings
   // carry.
   String status = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.STATUS");
   if (status != null) {
    // valueOf throws on an unknown status name. Only ERROR_EXPANDING hides the progress indicator.
    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
    // Any status other than ERROR_EXPANDING leaves the screen unchanged.
    switch (playlistStatus) {
    case ERROR_EXPANDING:
     activity.hideProgress();
     break;
    default:
     break;
    }
   }
  }
 }
}
