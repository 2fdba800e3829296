/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through broadcasts and through a status kept in private shared
 * preferences. LOAD reads a file through PlaylistFile, rejects it if it is older than a maximum
 * age, and publishes the result as the static current playlist. EXPAND builds a new playlist with
 * PlaylistBuilder from the current playlist plus string-array resources, and can save it
 * afterwards. SAVE writes the current playlist to a file, so EXPAND and SAVE depend on the current
 * playlist having been set earlier. A CANCEL intent is handled in onStartCommand, outside the
 * worker, and flags the running file operation and builder so the worker reports a cancelled
 * status.
 */
package com.ixdenix.toquesparawhatsapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one after another on a single worker thread, while onStartCommand and
 * onDestroy run on the main thread; the volatile fields below are how those two sides see each
 * other's changes.
 */
public class Audio60099_PlaylistManager extends IntentService
{
    /**
     * Broadcast actions sent back to the UI; every broadcast this class sends also carries
     * Intent.CATEGORY_DEFAULT.
     */
    public final static String BROADCAST_PLAYLIST_EXPANDED =
            "com.ixdenix.toquesparawhatsapp.Audio60099.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_LOADED =
            "com.ixdenix.toquesparawhatsapp.Audio60099.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    public final static String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.ixdenix.toquesparawhatsapp.Audio60099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_SAVED =
            "com.ixdenix.toquesparawhatsapp.Audio60099.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Used for both failures and cancellations, with EXTRA_STATUS naming the status that explains
     * which one occurred.
     */
    public final static String BROADCAST_PLAYLIST_ERROR =
            "com.ixdenix.toquesparawhatsapp.Audio60099.PlaylistManager.broadcast.ERROR";
    
    /**
     * Request actions read by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead.
     */
    public final static String ACTION_LOAD =
            "com.ixdenix.toquesparawhatsapp.Audio60099.PlaylistManager.action.LOAD";
    
    public final static String ACTION_EXPAND =
            "com.ixdenix.toquesparawhatsapp.Audio60099.PlaylistManager.action.EXPAND";
    
    public final static String ACTION_SAVE =
            "com.ixdenix.toquesparawhatsapp.Audio60099.PlaylistManager.action.SAVE";

    public final static String ACTION_CANCEL =
            "com.ixdenix.toquesparawhatsapp.Audio60099.PlaylistManager.action.CANCEL";
    
    /**
     * Shared by all instances and by the static helpers; LOAD and EXPAND replace it before
     * broadcasting, and EXPAND and SAVE use it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * EXTRA_FILENAME is read from requests and echoed on broadcasts, while EXTRA_PLAYLIST_ID and
     * EXTRA_STATUS are only put on broadcasts.
     */
    public final static String EXTRA_PLAYLIST_ID =
            "com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Maximum file age for LOAD, in milliseconds; a value of zero or less turns the age check off.
     */
    public final static String EXTRA_MAX_AGE_MILLIS =
            "com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_FILENAME =
            "com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME";
    
    public final static String EXTRA_STATUS =
            "com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.STATUS";
 
    /**
     * Resource ids of the string arrays that EXPAND passes to PlaylistBuilder.addTracks; each
     * defaults to 0 when the extra is absent.
     */
    public final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public final static String EXTRA_FILES_RES_ID =
            "com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILES_RES_ID";

    public final static String EXTRA_TITLES_RES_ID =
            "com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.TITLES_RES_ID";

    public final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * EXPAND saves its result only when this is true and EXTRA_FILENAME is not the empty string.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /** Estado actual del gestor de listas de audios */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand; no code here clears it, so it stays set for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Replaced whenever a new read, write or build starts, so a cancel arriving from the main
     * thread reaches the operation currently in use.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistBuilder expander;

    public Audio60099_PlaylistManager()
    {
        // The name given here labels the worker thread that IntentService creates.
        super(Audio60099_PlaylistManager.class.getSimpleName());
    }
    
    /**
     * @return la lista de audios actual
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Carga la lista de audios desde un fichero.
     * @param fileName Nombre de fichero del que leer la lista.
     * @param maxAge Antiguedad maxima admitida.
     * @return Lista de audios o {@code null} si no se pudo cargar, no existe o esta caducada.
     */
    private Playlist loadPlaylist(final String fileName,
            final long maxAge)
    {
        Playlist result = null;
        
        playlistFile = new PlaylistFile();
        if (playlistFile != null)
        {
            try
            {
                // Taken before the read, so the age is measured from the start of the request
                // rather than from after the read finishes.
                final long currentMillis = System.currentTimeMillis();
                playlistFile.read(this, fileName);
                final boolean cancelledOrFailed = (playlistFile.isCancelled() ||
                        playlistFile.isFailed());
                
                // On cancellation the result stays null and the status stays at whatever was set
                // before, LOADING for a LOAD request, which then reports the cancel.
                if (!cancelledOrFailed)
                {
                    // Comprobar antiguedad de la lista
                    final long fileTimestamp = playlistFile.timestamp;
                    long elapsedMillis =
                            (currentMillis - fileTimestamp);
                    // A maxAge of zero or less accepts the file at any age.
                    if (maxAge > 0)
                    {
                        // Example with the default maxAge of 86,400,000 ms: a file stamped 25
                        // hours ago gives an elapsed time of 90,000,000, above the limit, so the
                        // status becomes STALE and null is returned; a timestamp later than now
                        // gives a negative elapsed time and is STALE too.
                        if ((elapsedMillis < 0) || (elapsedMillis > maxAge))
                        {
                            setStatus(PlaylistStatus.STALE);
                        }
                        else
                        {
                            // Hay fichero y esta actualizado
                            result = playlistFile.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    }
                    else
                    {
                        // Hay fichero pero no se ha especificado antiguedad
                        result = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistFile.isFailed())
                {
                    // A failure that the file object reports rather than throws gets the same
                    // status as an IOException.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException e)
            {
                // This must be caught before IOException because FileNotFoundException is a
                // subclass of it; NOT_FOUND then reaches the UI as a not-loaded broadcast, not as
                // an error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }
    
    /**
     * Package-visible, so code other than the request handlers can set the input that EXPAND and
     * SAVE start from.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Salva la lista de audios en un fichero.
     * @param list La lista a salvar.
     * @param fileName Nombre del fichero destino.
     */
    private void savePlaylist(final Playlist list,
            final String fileName)
    {
        // A null list, or a null or empty name, is rejected before any file is touched; the status
        // is set first because broadcastError copies the current status into the broadcast.
        if ((list == null) || (fileName == null) || ("".equals(fileName)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // SAVING makes isSaving true and keeps onDestroy from cancelling this write.
        setStatus(PlaylistStatus.SAVING);

        this.playlistFile = new PlaylistFile(list);
        if (playlistFile == null)
        {
            return;
        }
        
        try
        {
            playlistFile.write(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            sendBroadcast(broadcast);
        }
        catch (final IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Keeps the status in this instance, where broadcasts read it, and in private shared
     * preferences under STATUS, where the static helpers read it from any context; commit writes
     * synchronously before returning.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        this.status = newStatus;
        
        final SharedPreferences pref =
                getSharedPreferences(
                        "com.ixdenix.toquesparawhatsapp.Audio60099.PlaylistManager", Context.MODE_PRIVATE);
        
        if (pref != null)
        {
            final Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN until some status has been stored; after that it returns the last stored
     * status even when no instance of the service is running.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences pref =
                context.getSharedPreferences(
                        "com.ixdenix.toquesparawhatsapp.Audio60099.PlaylistManager", Context.MODE_PRIVATE);
        
        if ((pref != null) && (pref.contains("STATUS")))
        {
            result = PlaylistStatus.valueOf(
                    pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }
    
    /**
     * Callers must set the status first, because the status extra is taken from this.status; the
     * file name and playlist id are added only when they are not null.
     */
    private void broadcastError(final String fileName, final String playlistId)
    {
        // Notificar al UI el proceso concluyo con error
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());

        if (fileName != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        sendBroadcast(broadcast);
    }
    
    static boolean isExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status =  Audio60099_PlaylistManager.readStatus(context);
        
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, and as saving in isSaving, so either check reports the
     * service as busy while an expansion runs.
     */
    static boolean isLoading(final ContextWrapper context)
    {
        final PlaylistStatus status =  Audio60099_PlaylistManager.readStatus(context);
        
        return
                ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(final ContextWrapper context)
    {
        final PlaylistStatus status =  Audio60099_PlaylistManager.readStatus(context);
        
        return
                ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // A read or build that is still pending or running is cancelled when the service goes
        // away, but a file operation is left alone while the status is SAVING.
        if ((status != PlaylistStatus.SAVING) &&
            (playlistFile != null) &&
            (playlistFile.isPending() || playlistFile.isRunning()))
        {
            playlistFile.cancelState = CancelState.CANCELLED;
        }
        
        if ((expander != null) &&
        	(expander.isPending() || expander.isRunning()))
        {
        	expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Each action sets an in-progress status before doing any work, so isLoading, isExpanding and
     * isSaving report it while that work runs.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
                // Loading playlist...
                setStatus(PlaylistStatus.LOADING);

                final String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                
                // Por defecto, 24 horas
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS,
                        DateUtils.DAY_IN_MILLIS);
                
                if ((fileName == null) || ("".equals(fileName)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                
                // Leer fichero
                final Playlist playlist =
                        loadPlaylist(fileName, maxAge);

                // Checked before the result is looked at, so a cancel that arrives during the read
                // is reported as CANCELLED_LOADING even if a playlist came back.
                if (this.cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                	(expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                
                // A null result covers NOT_FOUND, STALE and ERROR_LOADING alike; the status extra
                // tells receivers which of these it was.
                if (playlist == null)
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcast);
                }
                else if (playlist != null)
                {
                    // Notificar al UI lista cargada
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Actualizar playlist actual en poder del broadcast receiver
                    Audio60099_PlaylistManager.setCurrentPlaylist(playlist);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expandiendo la playlist.
                // La lista actual es la base de la expansion.

                final Playlist srcPlaylist =
                        Audio60099_PlaylistManager.getCurrentPlaylist();

                // EXPAND needs a current playlist that was set earlier by LOAD or by
                // setCurrentPlaylist.
                if (srcPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String srcPlaylistId =
                        srcPlaylist.getId();

                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Example: with no filename extra, fileName is null and !"".equals(null) is true,
                // so save follows the boolean extra alone, and savePlaylist then rejects the null
                // name with ERROR_SAVING.
                final boolean save =
                        ((!"".equals(fileName)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                
                Playlist expandedPlaylist = null;
                
                // A cancel that arrived before this point skips the build, so expandedPlaylist
                // stays null and the null branch below does not report a second time.
                if (this.cancelled)
                {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, srcPlaylistId);
                }
            	else if (srcPlaylist != null)
                {
                    final Resources resources = getResources();
                    
                    if (resources != null)
                    {
                        // Stored in the field before building, so onStartCommand and onDestroy can
                        // cancel it while the build runs.
                        this.expander =
                	        new PlaylistBuilder(
                	                srcPlaylist.getId(),
                                srcPlaylist.getName());

                        if (expander != null)
                        {
                            final String[] files =
                                    resources.getStringArray(filesResId);
                            final String[] titles =
                                resources.getStringArray(titlesResId);
                            final String[] descs =
                                    resources.getStringArray(descriptionsResId);
                            final String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);

                            // The new playlist takes the source's id, name, shuffle and repeat
                            // modes, description, owner and source, and adds tracks from the four
                            // resource arrays.
                            final PlaylistBuilder partialResults =
                                    expander
                                        .setShuffleMode(srcPlaylist.getShuffleMode())
                                        .setDescription(srcPlaylist.getDescription())
                                        .setRepeatMode(srcPlaylist.getRepeatMode()).setOwner(srcPlaylist.getOwner())
                                        .setSource(srcPlaylist.getSource())
                                        .addTracks(files, titles, descs, trackTypes);

                            expandedPlaylist =
	                            partialResults.build();
                        }
                    }
                }
                
                // If the builder was cancelled during the build, the cancellation is reported and
                // any playlist it returned is discarded.
                if ((this.expander != null) && (this.expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcPlaylistId);
                    return;
                }
                
                if (expandedPlaylist != null)
                {
                    // EXPANDED is set before the optional save, so a save then moves the status on
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    if (expandedPlaylist != null)
                    {
                        // Notificar al UI lista expandida
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Actualizar playlist actual en poder del broadcast receiver
                        Audio60099_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                        broadcast.putExtra(
                                EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                        sendBroadcast(broadcast);
                    }
                    
                    if (save)
                    {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                }
                else if (!this.cancelled)  // A cancel before the build was reported above.
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, srcPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Writes whatever getCurrentPlaylist holds at this moment; a null playlist or file
                // name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist =
                        Audio60099_PlaylistManager.getCurrentPlaylist();
                
                final String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// La cancelacion se gestiona en onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent,
            final int flags, final int startId)
    {
        // Runs on the main thread before the intent is queued, which lets CANCEL reach a request
        // that is already running on the worker.
        if ((intent != null) && (intent.getAction() != null))
        {
            // Recibida senal de cancelacion?
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                // The flags are set before stopSelf so the worker's later checks see the cancel;
                // unlike onDestroy, this also cancels a file that is being written.
                this.cancelled = true;
                
                if (this.playlistFile != null)
                {
                    playlistFile.cancelState = CancelState.CANCELLED;
                }
                
                if (this.expander != null)
                {
                    expander.cancel();
                }
                
                stopSelf();
            }
        }

        // The CANCEL intent is still queued for the worker, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
