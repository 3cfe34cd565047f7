/*
 * Configures the album screen inherited from Audio522576 for this album. Each override returns
 * this album's screen name, playlist folder, title, row layout and track arrays, or calls the
 * static methods of Audio522557_PlaylistManager. The factory overrides create per-item helpers
 * nested here, and these write into the inherited track-info fields. TrackInfoCallback and
 * ShowEmptyInfoTask fill those fields and swap dialog 3 for dialog 2. ShowInfoFailureTask only
 * removes dialog 3 and shows a toast. ItemInfoListener hands results to showTrackInfo and stores
 * failing URLs in lastBadUrl.
 */
package com.mivorio.dev847049.app961748;

import android.app.Service;
import android.content.Intent;
import android.widget.Toast;

/**
 * The Morning Chimes screen: Audio522576's screen with its own tracks, title, row layout,
 * playlist manager and track-info helpers.
 */
public class Audio522557 extends Audio522576 {

   /**
    * This string matches the class name and the first path segment of playlistFolder, so keep them
    * in step when this screen is copied for another album.
    */
   @Override
   protected String screenName() {
      return "Audio522557";
   }

   @Override
   protected String playlistFolder() {
      return "Audio522557/playlist_961748_847049_522557";
   }

   @Override
   protected int titleRes() {
      return R.string.Audio522557_activity_title;
   }

   @Override
   protected int rowLayoutRes() {
      return R.layout.audio_list_row_audio522557;
   }

   @Override
   protected int filesRes() {
      return R.array.Audio522557_track_files;
   }

   @Override
   protected int titlesRes() {
      return R.array.Audio522557_track_titles;
   }

   @Override
   protected int descriptionsRes() {
      return R.array.Audio522557_track_descriptions;
   }

   @Override
   protected int typesRes() {
      return R.array.Audio522557_track_types;
   }

   /**
    * managerClass and every manager method below refer to Audio522557_PlaylistManager, and each
    * query passes this activity as its Context.
    */
   @Override
   protected Class<? extends Service> managerClass() {
      return Audio522557_PlaylistManager.class;
   }

   @Override
   protected String managerPrefix() {
      return Audio522557_PlaylistManager.getActionPrefix();
   }

   @Override
   protected Playlist managerPlaylist() {
      return Audio522557_PlaylistManager.getCurrentPlaylist();
   }

   @Override
   protected void setManagerPlaylist(Playlist playlist) {
      Audio522557_PlaylistManager.setCurrentPlaylist(playlist);
   }

   @Override
   protected PlaylistStatus managerStatus() {
      return Audio522557_PlaylistManager.getStatus(this);
   }

   @Override
   protected boolean managerIsExpanding() {
      return Audio522557_PlaylistManager.isExpanding(this);
   }

   @Override
   protected boolean managerIsLoadingOrExpanding() {
      return Audio522557_PlaylistManager.isLoadingOrExpanding(this);
   }

   @Override
   protected boolean managerIsSavingOrExpanding() {
      return Audio522557_PlaylistManager.isSavingOrExpanding(this);
   }

   @Override
   protected Intent managerLoadIntent(String playlistFileName) {
      return Audio522557_PlaylistManager.createLoadIntent(this, playlistFileName);
   }

   /**
    * Each factory below makes a new object bound to the given item, so a reply that arrives late
    * still fills in the item it was requested for.
    */
   @Override
   protected ItemInfoTask.ResultListener streamInfoListener(AudioItem item) {
      return new ItemInfoListener(this, item);
   }

   @Override
   protected InfoCallback fileInfoCallback(AudioItem item) {
      return new TrackInfoCallback(this, item);
   }

   @Override
   protected Runnable fileInfoFallback(AudioItem item) {
      return new ShowEmptyInfoTask(this, item);
   }

   @Override
   protected Runnable noInfo() {
      return new ShowInfoFailureTask(this);
   }

   /**
    * Passes a metadata fetch result for one item back to the activity.
    */
   static final class ItemInfoListener implements ItemInfoTask.ResultListener {
      /**
       * These are held so a reply reaches this screen and this item, whatever item the screen has
       * moved on to.
       */
      final Audio522557 owner;
      final AudioItem item;

      ItemInfoListener(final Audio522557 owner, final AudioItem item) {
         this.owner = owner;
         this.item = item;
      }

      @Override
      public final void onResult(final TrackInfo audioResult) {
         this.owner.showTrackInfo(this.item, audioResult);
      }

      @Override
      public final void onError(final String lastBadUrl, final int errorCode) {
         // Only an I/O or parse error records the failing URL. Every other code is ignored.
         switch (errorCode) {
            // Putting default first does not change which label matches. ERROR_IO has no body and
            // falls through into the ERROR_PARSE block, so both codes store the URL.
            default: {
               break;
            }
            case ItemInfoTask.ERROR_IO:
            case ItemInfoTask.ERROR_PARSE: {
               this.owner.lastBadUrl = lastBadUrl;
            }
         }
      }
   }

   /**
    * Turns the tags read from a file into the track-info dialog for one item, replacing progress
    * dialog 3 with dialog 2.
    */
   static final class TrackInfoCallback implements InfoCallback {
      final Audio522557 owner;
      final AudioItem item;

      TrackInfoCallback(final Audio522557 owner, final AudioItem item) {
         this.owner = owner;
         this.item = item;
      }

      @Override
      public final void onInfo(final TrackDetails trackInfo) {
         // Closes dialog 3 and fills the track-info fields before dialog 2 is shown, so it displays
         // this item.
         this.owner.removeDialog(3);
         // The finished task is dropped at once, but fetchingItem is cleared only after the fields
         // are filled, just before the dialog opens.
         this.owner.fetchTask = null;
         this.owner.trackInfoTitle = this.item.title;
         // A null result blanks artist, album and year, so values from a previous track never carry
         // over.
         if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
         }
         else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
         }
         // The Shoutcast field is always blank on this path.
         this.owner.trackInfoShoutcast = "";
         this.owner.trackInfoDescription = this.item.description;
         // The scroll position resets to the top so a new track does not open at an older scroll
         // offset.
         this.owner.trackInfoScrollY = 0;
         this.owner.showingTrackInfo = true;
         this.owner.fetchingItem = null;
         this.owner.showDialog(2);
      }
   }

   /**
    * Shows track info with only the item's title and description.
    */
   static final class ShowEmptyInfoTask implements Runnable {
      final Audio522557 owner;
      final AudioItem item;

      ShowEmptyInfoTask(final Audio522557 owner, final AudioItem item) {
         this.owner = owner;
         this.item = item;
      }

      @Override
      public final void run() {
         this.owner.removeDialog(3);
         this.owner.fetchTask = null;
         // Unlike TrackInfoCallback, this clears both the task and the pending item before the
         // fields are filled. The end state matches a callback with null details.
         this.owner.fetchingItem = null;
         // The fetched fields are cleared so no earlier track's values remain.
         this.owner.trackInfoTitle = this.item.title;
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
         this.owner.trackInfoShoutcast = "";
         this.owner.trackInfoDescription = this.item.description;
         this.owner.trackInfoScrollY = 0;
         this.owner.showingTrackInfo = true;
         this.owner.showDialog(2);
      }
   }

   /**
    * Ends a lookup that produced no info by closing dialog 3 and showing a long toast. fetchTask,
    * fetchingItem and the track-info fields stay as they were.
    */
   static final class ShowInfoFailureTask implements Runnable {
      final Audio522557 owner;

      ShowInfoFailureTask(final Audio522557 owner) {
         this.owner = owner;
      }

      @Override
      public final void run() {
         this.owner.removeDialog(3);
         Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
   }
}
