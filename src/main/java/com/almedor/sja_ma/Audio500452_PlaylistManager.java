/*
 * Runs playlist work on an IntentService worker thread, one intent at a time. LOAD reads a saved
 * playlist and checks its age, EXPAND builds a fuller playlist from string-array resources, and
 * SAVE writes the current playlist to a private file. The playlist being worked on sits in a
 * static field: LOAD and EXPAND replace it, and EXPAND and SAVE read it, even across service
 * instances in one process. LOAD, EXPAND and SAVE each record a status in SharedPreferences, which
 * the static query methods read, and announce their outcome as a local broadcast. CANCEL is acted
 * on in onStartCommand on the main thread, so it can reach work the worker is busy with.
 */
package com.almedor.sja_ma;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio500452_PlaylistManager extends IntentService
{
  /**
   * It is static, so it outlives the service instance for as long as the process lives. LOAD and
   * EXPAND set it only on success.
   */
  private static Playlist currentPlaylist = null;
  /**
   * These fields are volatile because the worker thread writes them while onStartCommand and
   * onDestroy, on the main thread, read and change them.
   */
  private volatile Playlist.Persister playlistLoader;
  private volatile Playlist.Expander playlistExpander;
  /**
   * It is set by a CANCEL intent and checked by LOAD and EXPAND handling; nothing in this class
   * resets it.
   */
  private volatile boolean cancelled;
  /**
   * It is assigned in onCreate, which runs before any intent reaches onHandleIntent.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * It holds the last value passed to setStatus. broadcastError and the not-loaded broadcast
   * report this value.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio500452_PlaylistManager()
  {
    super("Audio500452_PlaylistManager");
  }
  
  /**
   * Builds an explicit intent for this service, and the caller still has to start it.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.almedor.sja_ma.Audio500452.PlaylistManager.action.LOAD", null, context, Audio500452_PlaylistManager.class);
    intent.putExtra("com.almedor.sja_ma.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 accepts a saved playlist of any age. Without this extra, onHandleIntent
    // defaults to one day.
    intent.putExtra("com.almedor.sja_ma.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null unless the load finished without cancellation or failure and the saved timestamp
   * is within maxAgeMillis. When the load is cancelled or fails without an exception, the status
   * stays as the caller set it. Example: with a one-day limit (86,400,000 ms), a file saved two
   * days ago has an age of 172,800,000 and is marked STALE. A timestamp in the future gives a
   * negative age and is also STALE unless the limit is 0 or less.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.playlistLoader = new Playlist.Persister();
    if (this.playlistLoader != null) {
      try
      {
        // The time is taken before loading, so the time spent reading does not count toward the
        // playlist's age.
        long now = System.currentTimeMillis();
        this.playlistLoader.load(this, filename);
        if ((!this.playlistLoader.isCancelled()) && (this.playlistLoader.state != Playlist.Persister.State.FAILED))
        {
          long age = now - this.playlistLoader.timestamp;
          if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
          {
            playlist = new Playlist(this.playlistLoader, this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist here, before onHandleIntent stores it as current
            // and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so this catch has to stay ahead of
        // the general one to report NOT_FOUND.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Reads the status persisted by setStatus, so any component can query it without binding to the
   * service. It gives UNKNOWN if no status was ever written. valueOf throws
   * IllegalArgumentException for a stored name that matches no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.almedor.sja_ma.Audio500452.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  public static String getKeyPrefix()
  {
    return "com.almedor.sja_ma.Audio500452.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Null or empty input only reports ERROR_SAVING. Otherwise the Persister writes the playlist to
   * a private file. SAVED and the saved broadcast follow only after the stream has been flushed
   * and closed without error.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.Persister(playlist);
      if (this.playlistLoader == null) {
        return;
      }
      try
      {
        DataOutputStream stream = null;
        // While the state is RUNNING, onDestroy leaves it alone as long as the status is still
        // SAVING.
        this.playlistLoader.state = Playlist.Persister.State.RUNNING;
        try
        {
          // MODE_PRIVATE overwrites any existing file of that name.
          stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
          this.playlistLoader.write(stream);
          this.playlistLoader.state = Playlist.Persister.State.FINISHED;
        }
        catch (IOException e)
        {
          this.playlistLoader.state = Playlist.Persister.State.FAILED;
          // The exception is rethrown after the state is marked FAILED, so the outer catch reports
          // ERROR_SAVING. The finally block still closes the stream.
          throw e;
        }
        finally
        {
          if (stream != null)
          {
            // The nested finally closes the stream even if flush throws.
            try
            {
              stream.flush();
            }
            finally
            {
              stream.close();
            }
          }
        }
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.almedor.sja_ma.Audio500452.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almedor.sja_ma.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }
  
  /**
   * commit writes synchronously, so a getStatus call made after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.almedor.sja_ma.Audio500452.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The broadcast carries the current status, so callers must call setStatus before this.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.almedor.sja_ma.Audio500452.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.almedor.sja_ma.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.almedor.sja_ma.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.almedor.sja_ma.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * This reads the persisted status, not the instance field, so it works while no service instance
   * exists.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * Marks unfinished work as cancelled when the service stops. A loader is skipped while the
   * status is SAVING, so an in-progress save is not flagged.
   */
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.state == Playlist.Persister.State.PENDING) || (this.playlistLoader.state == Playlist.Persister.State.RUNNING))) {
      this.playlistLoader.state = Playlist.Persister.State.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.state == Playlist.Expander.State.PENDING) || (this.playlistExpander.state == Playlist.Expander.State.RUNNING))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * Runs on the IntentService worker thread. A later intent waits until this one returns.
   */
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.almedor.sja_ma.Audio500452.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.almedor.sja_ma.PlaylistManager.extra.FILENAME");
        // Without the extra, a playlist older than one day counts as stale.
        long maxAgeMillis = intent.getLongExtra("com.almedor.sja_ma.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // The result is dropped if the service flag, the loader or the expander reports
          // cancellation. In that case the outcome is CANCELLED_LOADING and the current playlist
          // is left unchanged.
          if ((!this.cancelled) && ((this.playlistLoader == null) || (!this.playlistLoader.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.almedor.sja_ma.Audio500452.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(playlist);
              loadedIntent.putExtra("com.almedor.sja_ma.PlaylistManager.extra.FILENAME", filename);
              loadedIntent.putExtra("com.almedor.sja_ma.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
              this.broadcastManager.sendBroadcast(loadedIntent);
            }
            else
            {
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.almedor.sja_ma.Audio500452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
              // ERROR_LOADING.
              notLoadedIntent.putExtra("com.almedor.sja_ma.PlaylistManager.extra.STATUS", this.status.name());
              notLoadedIntent.putExtra("com.almedor.sja_ma.PlaylistManager.extra.FILENAME", filename);
              this.broadcastManager.sendBroadcast(notLoadedIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      }
      else if ("com.almedor.sja_ma.Audio500452.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = getCurrentPlaylist();
        if (playlist != null)
        {
          String playlistId = playlist.playlistId;
          // The four ids name string-array resources, passed to the expander in the order files,
          // titles, descriptions, track types.
          int filesResId = intent.getIntExtra("com.almedor.sja_ma.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.almedor.sja_ma.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.almedor.sja_ma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.almedor.sja_ma.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.almedor.sja_ma.PlaylistManager.extra.FILENAME");
          // Saving follows expansion only when the extra is true and the filename is not the empty
          // string.
          boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.almedor.sja_ma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist expandedPlaylist = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.playlistExpander = new Playlist.Expander(playlistId, playlist.name);
              if (this.playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.Expander expander = this.playlistExpander;
                // Header fields are copied from the current playlist, so the expanded playlist
                // keeps them.
                expander.title = playlist.title;
                expander.creator = playlist.creator;
                expander.description = playlist.description;
                expander.info = playlist.info;
                expander.className = playlist.className;
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
              }
            }
          }
          // a cancelled expansion is reported after the expansion attempt as well
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before the current playlist is replaced and the broadcast is
            // sent.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.almedor.sja_ma.Audio500452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(expandedPlaylist);
            expandedIntent.putExtra("com.almedor.sja_ma.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
            this.broadcastManager.sendBroadcast(expandedIntent);
            // The save runs after the EXPANDED broadcast, so the status then moves on to SAVING
            // and ends at SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // EXPAND needs a current playlist set by an earlier LOAD or by setCurrentPlaylist.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.almedor.sja_ma.Audio500452.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again, or ERROR_SAVING for bad input.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.almedor.sja_ma.PlaylistManager.extra.FILENAME");
        savePlaylist(getCurrentPlaylist(), filename);
      }
      else if ("com.almedor.sja_ma.Audio500452.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }
  
  /**
   * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes effect
   * while the worker is still busy. stopSelf() with no start id asks for the service to stop.
   * IntentService's onDestroy then quits its worker looper, so intents still queued are not
   * handled.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.almedor.sja_ma.Audio500452.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null) {
        this.playlistLoader.state = Playlist.Persister.State.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued here, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
