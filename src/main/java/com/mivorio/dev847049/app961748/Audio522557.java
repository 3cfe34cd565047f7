package com.mivorio.dev847049.app961748;

import android.app.Service;
import android.content.Intent;

/**
 * The Morning Chimes screen: Audio522576's screen with its own tracks, title, row layout,
 * playlist manager and track-info helpers.
 */
public class Audio522557 extends Audio522576 {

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

   @Override
   protected ItemInfoTask.ResultListener streamInfoListener(AudioItem item) {
      return new Audio522557$16(this, item);
   }

   @Override
   protected InfoCallback fileInfoCallback(AudioItem item) {
      return new Audio522557$17(this, item);
   }

   @Override
   protected Runnable fileInfoFallback(AudioItem item) {
      return new Audio522557$18(this, item);
   }

   @Override
   protected Runnable noInfo() {
      return new Audio522557$19(this);
   }
}
