/*
 * Shows the tracks of one playlist built from resource arrays and drives their playback through a
 * bound AudioService, while AudioCacheService handles cached copies. When the playlist is
 * expandable it comes from the playlist manager service, which loads a saved JSON file or expands
 * the resources and answers by broadcast to PlaylistManagerReceiver; otherwise onCreate builds it
 * directly. onStart binds both services and registers four receivers, and onStop undoes each; in
 * between, the audio service's broadcasts keep the seek bar, times, title and buttons current.
 * Shuffle and repeat modes live in shared preferences and are copied onto both the activity's and
 * the service's playlists. A long press on a row offers ringtone, notification and alarm settings,
 * sharing and a track info dialog filled by a background task.
 */
package com.alnoro.agastudio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists the tracks of a playlist and controls their playback.
 */
public class Audio154090 extends
        SherlockListActivity implements View.OnClickListener {
    private static boolean sIsFirstLaunch = true;
    /**
     * Shared by every instance; onCreate loads the action bar's "gallery" image through it.
     */
    private static ImageLoader imageLoader = new ImageLoader();

    /**
     * Bundle key under which onSaveInstanceState stores lastBadHtml and onCreate reads it back.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * -1 means no theme has been resolved yet. onCreate asks UiHelper only in that case, and the
     * value is then reused for the action bar and for the generic share name.
     */
    int themeId = -1;
    /**
     * Replaced from PodcastPreferences on every onStart, so a changed preference takes effect on
     * the next start.
     */
    private StreamType streamType = StreamType.STREAM;

    /**
     * The four receivers are created and registered in onStart only while null, then unregistered
     * and set back to null in onStop, so each registration has exactly one matching unregister.
     */
    private Audio154090$AudioServiceReceiver audioServiceReceiver;

    private Audio154090$SetRingtoneReceiver setRingtoneReceiver;
    private Audio154090$PlaylistManagerReceiver playlistManagerReceiver;
    private Audio154090$AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Ids for showDialog and onCreateDialog. Showing DIALOG_GETTING_TRACK_INFO makes
     * onPrepareDialog start the background fetch for pendingTrackItem.
     */
    private static final int DIALOG_PLAYBACK_ERROR = 0;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu group ids
    private static final int AUDIO_CONTEXT_MENU_RINGTONE_GROUP_ID = 1;
    /**
     * Group ids tell onContextItemSelected which entry was picked, while each entry's item id
     * carries the list position of the long-pressed row.
     */
    private static final int AUDIO_CONTEXT_MENU_NOTIFICATION_GROUP_ID = 2;
    private static final int AUDIO_CONTEXT_MENU_ALARM_GROUP_ID = 3;
    private static final int AUDIO_CONTEXT_MENU_SHARE_GROUP_ID = 4;
    private static final int AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;

    /**
     * One Toast is created lazily and reused by showStatusToast, so successive shuffle and repeat
     * messages update the same toast object.
     */
    private Toast toast = null;
    /**
     * onStart binds the audio service only when neither flag is set, and playTrackAt binds only
     * while serviceBound is false; onStop resets both together after unbinding.
     */
    boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Each flag gates one context menu entry, both when onCreateContextMenu builds the menu and
     * when onContextItemSelected handles a pick; shareOptionEnabled decides whether the action bar
     * keeps its share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareItemEnabled = true;
    private boolean shareOptionEnabled = true;
    boolean hasPendingRefresh = false;

    /**
     * When true, the next refreshListAdapter call with a bound service and a playlist may start
     * track 0 and then clears the flag, so that happens once.
     */
    boolean needsScrollToCurrent;

    /**
     * Created with the activity on the main thread, so the runnables postTrackInfo and
     * onPrepareDialog post to it run on the main thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Texts shown by the track info dialog. They are saved and restored with the instance state
     * and set to null when the dialog is cancelled.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's scroll view, captured in onSaveInstanceState and restored
     * through ScrollRestoreRunnable.
     */
    int trackInfoScrollY;
    /**
     * Item whose information is being fetched. It is saved as GettingTrackInfo so a recreated
     * activity fetches again, and cleared when the fetch ends or the progress dialog is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task, cancelled with interruption when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask currentLoadTask;
    /**
     * Live-stream URL compared by isNewBadTrack: a stream whose URL equals it skips the network
     * fetch and shows empty info. It survives recreation under the LAST_BAD_7_HTML key.
     */
    volatile String lastBadHtml;
    /**
     * Saved across recreation; onPrepareDialog fills the track info dialog only while it is set,
     * and cancelling the dialog clears it.
     */
    boolean showingTrackInfo;

    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Decides whether onStop saves the playlist and onRestart reloads it; after recreation it
     * keeps the restored value.
     */
    private boolean playlistIsExpandable;

    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private BackgroundTask trackInfoTask;

    /**
     * Builds the "listening to" text for an item. Example: title "Song", song title "A", album "B"
     * and no artist give "Song (A, B)"; a URL item then gets a space and its URI appended. An
     * untitled item falls back to its URI alone; an item with neither, or a null item, gives an
     * empty string, so that the callers fall back to the generic share name.
     */
    private String buildTitleText(
            final AudioItem item) {
        String titleText = "";

        if (item != null) {
            titleText = item.getTitle();

            if ((titleText != null) &&
                    (titleText.length() > 0)) {
                final String songTitle = item.getSongTitle();
                final String album = item.getAlbum();
                final String artist = item.getArtist();

                final boolean containsTitle =
                        ((songTitle != null) && (songTitle.length() > 0));

                final boolean containsAlbum =
                        ((album != null) && (album.length() > 0));

                final boolean containsArtist =
                        ((artist != null) && (artist.length() > 0));

                if (containsTitle || containsAlbum || containsArtist) {
                    titleText += " (";

                    // Present parts are joined with ", " in the fixed order song title, album,
                    // artist, so an item with only album "B" and artist "C" gets "(B, C)".
                    if (containsTitle) {
                        titleText += songTitle;

                        if (containsAlbum) {
                            titleText += ", " + album;
                        }

                        if (containsArtist) {
                            titleText += ", " + artist;
                        }
                    } else if (containsAlbum) {
                        titleText += album;

                        if (containsArtist) {
                            titleText += ", " + artist;
                        }
                    } else if (containsArtist) {
                        titleText += artist;
                    }

                    titleText += ')';
                }

                // A URL item keeps its address in the text, after the bracket or on its own, so
                // shared text carries the link.
                if (item.isUrl()) {
                    if (titleText.length() > 0) {
                        titleText += ' ';
                    }

                    titleText += item.getUri();
                }
            } else {
                final String uriString = item.getUri();

                if (uriString != null &&
                        uriString.length() > 0) {
                    titleText = item.getUri();
                } else {
                    titleText = "";
                }
            }
        }

        // An empty result is returned as is rather than wrapped in listening_to, which lets
        // callers detect it by its length.
        if (titleText.length() == 0) {
            return titleText;
        }

        return this.getString(R.string.listening_to, titleText);
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid and item
     * found, item not a live stream, and phone support for the ringtone type. Each failure shows a
     * long toast. Only when all pass does it start SetRingtoneService, whose result comes back as
     * broadcasts to SetRingtoneReceiver. position is a playlist index, already shifted by
     * playlistOffset.
     */
    private void setAsRingtone(final int position, final int type) {
        final String externalStorageState = Environment.getExternalStorageState();

        // Storage is checked first, so without mounted storage even an invalid index reports the
        // storage message.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;

                // An out-of-range index leaves item null and falls through to the "could not get
                // selected item" toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // getTypeLabel puts the requested kind, such as the alarm sound label, into
                    // the message; it throws for any type other than the three RingtoneManager
                    // constants this class passes.
                    if (item.getKind().isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        this.getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Only the ringtone type is refused here. That happens when hasPhone
                        // returns false, meaning a telephony manager reports PHONE_TYPE_NONE;
                        // notification and alarm sounds still go through.
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder and the ringtone type;
                        // the folder travels with the item, just as onPrepareDialog joins the two
                        // to open an asset.
                        final Intent intent =
                                new Intent(this, SetRingtoneService.class);

                        intent.putExtra(
                                "com.alnoro.agastudio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                                "com.alnoro.agastudio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra(
                                "com.alnoro.agastudio.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            this.getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing
     * maxAgeMilliseconds unchanged. onCreate and onRestart use DateUtils.DAY_IN_MILLIS (one day),
     * and onCreate uses 0 while track info is shown or being fetched. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter leads to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMilliseconds) {
        // The file name matches the one expandPlaylist and savePlaylist use, so all three work on
        // the same saved playlist.
        final Intent intent =
                new Intent("com.alnoro.agastudio.Audio154090.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio154090_PlaylistManager.class);
        intent.putExtra(
                "com.alnoro.agastudio.PlaylistManager.extra.FILENAME",
                "Audio154090_playlist.json");
        intent.putExtra(
                "com.alnoro.agastudio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        this.startService(intent);
    }

    /**
     * The first call creates a PlaylistAdapter and later calls swap the current playlist into it,
     * so the list keeps one adapter. It then scrolls back to the position saveListPosition stored
     * and, when needsScrollToCurrent is set, may start playback. A null list view makes the whole
     * call do nothing.
     */
    void refreshListAdapter(final ListView listView) {
        if (listView != null) {
            if (this.getListAdapter() == null) {
                this.setListAdapter(new PlaylistAdapter(this, playlist));
            } else {
                final PlaylistAdapter adapter =
                        (PlaylistAdapter) this.getListAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                // Missing keys give 0 and 0, which scrolls to the top of the list.
                final int index = prefs.getInt("listIndex", 0);
                final int top = prefs.getInt("listTop", 0);
                this.getListView().setSelectionFromTop(index, top);
            }

            if (needsScrollToCurrent && (playlist != null) && (audioService != null)) {
                final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Track 0 starts when the service asks for autoplay, or when it is idle and holds
                // a different playlist; a service already on this list is left alone.
                if (audioService.shouldAutoplay() || (audioService.isIdle() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }

                // Cleared only inside this branch, so with no bound service or no playlist the
                // request waits for a later call.
                needsScrollToCurrent = false;
            }
        }
    }

    /**
     * Fills the dialog texts for one item. With real Shoutcast info the title gains the current
     * song and the stream section lists status, listeners and bitrate; without it only the title
     * is set and the stream section is empty. Artist, album and year are always emptied here, so
     * onPrepareDialog hides those sections, and the description always comes from the item.
     */
    void fillTrackInfo(final AudioItem item,
                       final ShoutcastInfo trackInfo) {
        // The object ShoutcastInfo.empty() returns is treated like null.
        if ((trackInfo != null) && (trackInfo != ShoutcastInfo.empty())) {
            final String lineSeparator = System.getProperty("line.separator");

            if (trackInfo.getCurrentSong().length() > 0) {
                // For example, title "Radio" and current song "News" give "Radio", an empty line,
                // then "News", joined with the platform line separator.
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + trackInfo.getCurrentSong();
            } else {
                trackInfoTitle = item.getTitle();
            }

            // A status of 0 shows offline and any other value online; current and unique listeners
            // share one line.
            trackInfoShoutcast = new StringBuilder()
                    .append((trackInfo.getStatus() != 0) ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.getCurrentListeners()),
                            Integer.valueOf(trackInfo.getUniqueListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.getPeakListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.getMaxListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.getBitrate())))
                    .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Clears the running task and the pending item before posting, so a later dialog cancel or
     * instance save does not act on a finished fetch. TrackInfoRunnable is then posted to
     * uiHandler, which runs it on the main thread.
     */
    void postTrackInfo(final AudioItem item,
                       final ShoutcastInfo trackInfo) {
        currentLoadTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new TrackInfoRunnable(this, item, trackInfo));
        }
    }

    private void updateShuffleIndicator(final PlaylistMode mode) {
        final ImageView imageView =
                (ImageView)this.findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            final Resources resources = this.getResources();

            // Every mode except SHUFFLE shows the off icon.
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(
                            resources.getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;

                case SHUFFLE:
                    imageView.setImageDrawable(
                            resources.getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;

                default:
                    imageView.setImageDrawable(
                            resources.getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the one the service holds, reshuffling
     * each for SHUFFLE, then updates the indicator, stores the mode under PLAYLIST_MODE and shows
     * statusMessage when it is not empty.
     */
    private void setPlaylistMode(final PlaylistMode mode,
                                 final String statusMessage) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);

            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);

            // The service copy is shuffled only when its order differs from the activity's list,
            // so a copy already matching the list just shuffled is not shuffled again; with no
            // activity playlist the service copy is always shuffled.
            if ((mode == PlaylistMode.SHUFFLE) &&
                    ((playlist == null) ||
                            !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);

        final SharedPreferences sharedPreferences =
                getSharedPreferences(
                        "com.alnoro.agastudio.AudioActivity",
                        Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor =
                    sharedPreferences.edit();

            if (editor != null) {
                // Stored by enum name, which getPlaylistMode turns back with valueOf; commit
                // writes synchronously before returning.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Options menu callers pass null, so only a tap on the shuffle box shows a toast.
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            this.showStatusToast(statusMessage);
        }
    }

    private void updateRepeatIndicator(final RepeatMode mode) {
        final ImageView imageView =
                (ImageView)this.findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            final Resources resources = this.getResources();

            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(
                            resources.getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(
                            resources.getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            resources.getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;

                default:
                    imageView.setImageDrawable(
                            resources.getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Unlike setPlaylistMode, the mode goes to the service itself rather than to the service's
     * playlist, and to the activity's playlist; it is stored under REPEAT_MODE for getRepeatMode
     * and toasted only when statusMessage is non-empty.
     */
    private void setRepeatMode(final RepeatMode mode,
                               final String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        this.updateRepeatIndicator(mode);

        final SharedPreferences sharedPreferences =
                getSharedPreferences(
                        "com.alnoro.agastudio.AudioActivity",
                        Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor =
                    sharedPreferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((statusMessage != null) &&
                (statusMessage.length() > 0)) {
            this.showStatusToast(statusMessage);
        }
    }

    private boolean isRetaining;
    /**
     * List scroll state saved in onSaveInstanceState, read in onRestoreInstanceState and applied
     * once in onResume.
     */
    private Parcelable listState;
    /**
     * The refresh menu item, or null before the menu is built or when it has no refresh entry;
     * showProgressAction sets its action view to the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is requested before refreshMenuItem exists; onCreateOptionsMenu starts it
     * then.
     */
    private boolean startProgressWhenReady;
    /**
     * True for expandable playlists; decides whether the options menu keeps its refresh item.
     */
    private boolean needRefreshAction;

    /**
     * Shows pause only while playing and the service plays this list, play otherwise. Both views
     * are found lazily and skipped if the layout lacks them.
     */
    void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingFromPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the path the
     * service maps that URI to; each call touches the file system.
     */
    boolean isCached(final String uri) {
        return (audioCacheService != null) &&
                (uri != null) &&
                (uri.length() > 0) &&
                new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * A null URL gives false, which sends a live stream straight to empty info in onPrepareDialog.
     */
    boolean isNewBadTrack(final String url) {
        return ((url != null) && !url.equals(lastBadHtml));
    }

    /**
     * Marks the index current in the activity's playlist, hands the playlist to the service with
     * autoplay off, and starts the service's play action with TRACK_INDEX. A list adapter must be
     * set, since the item is read through it; with no bound service only the playlist index
     * changes.
     */
    void playTrackAt(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final AudioItem item =
                (AudioItem) this.getListAdapter().getItem(trackIndex);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setAutoplay(false);

                final Intent playTrackIntent =
                        new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                playTrackIntent.putExtra(
                        "com.alnoro.agastudio.extra.TRACK_INDEX",
                        trackIndex);
                this.startService(playTrackIntent);
                // Dropping the cached title view makes refreshPlaybackUi, which sees it null,
                // write the service's now-playing text into the title again.
                trackTitleView = null;

                // The bind reuses the play intent, and serviceBindRequested keeps onStart from
                // binding a second time; when already bound the UI is refreshed at once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    this.bindService(playTrackIntent,
                            audioServiceConnection,
                            BIND_AUTO_CREATE);
                } else {
                    this.refreshPlaybackUi();
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    void syncServicePlaylist(final Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.checkConsistency();

                // If the service already holds the activity's own playlist object, its index stays
                // as is; a list that is not the same playlist at all makes the method return
                // without touching the service.
                if (!currentPlaylist.isIdentical(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int trackIndex = currentPlaylist.getCurrentIndex();

                    // The service's index is trusted only if it points at the track the service is
                    // playing; otherwise the playing item is looked up in the new list, first as
                    // an item, then by URI. Example: index -1 while an item with URI u plays, and
                    // u sits at 4 in the new list, gives index 4.
                    if ((trackIndex == -1) ||
                            !AudioItem.isSameTrack(currentPlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            trackIndex = newPlaylist.indexOfItem(item);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.getUri());
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The service's player state is copied onto the new list before the list is handed
                // over.
                newPlaylist.setPlayerState(audioService.getPlayerState());
            }

            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    private void showStatusToast(final String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels for toast messages and throws
     * IllegalArgumentException for any other value.
     */
    private String getTypeLabel(int type) {
        final String label;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * Finds the view once and caches it; a layout without it makes the call do nothing.
     */
    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    final void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays of track files,
     * titles, descriptions and types. A skeleton carrying the path and current modes is handed
     * over first through the manager's static setter, then the spinner starts. The answer comes
     * back to PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
     */
    final void expandPlaylist() {
        final Intent intent =
                new Intent("com.alnoro.agastudio.Audio154090.PlaylistManager.action.EXPAND",
                        null,
                        this.getApplicationContext(),
                        Audio154090_PlaylistManager.class);
        final Playlist expandedPlaylist = new PlaylistBuilder(this)
                .setPath("Audio154090/playlist_622757_606493_154090")
                .setKind(PlaylistKind.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setActivityClassName(this.getClass().getName())
                .build();

        if (expandedPlaylist != null) {
            Audio154090_PlaylistManager.setPlaylist(expandedPlaylist);
            intent.putExtra(
                    "com.alnoro.agastudio.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio154090_track_files);
            intent.putExtra(
                    "com.alnoro.agastudio.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio154090_track_titles);
            intent.putExtra(
                    "com.alnoro.agastudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio154090_track_descriptions);
            intent.putExtra(
                    "com.alnoro.agastudio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio154090_track_types);
            intent.putExtra(
                    "com.alnoro.agastudio.PlaylistManager.extra.FILENAME",
                    "Audio154090_playlist.json");
            // Asks the manager to write the expanded result to FILENAME, the same file
            // loadPlaylistWithMaxAge reads.
            intent.putExtra(
                    "com.alnoro.agastudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            this.startService(intent);
            this.showProgressAction();
        } else {
            // When the builder gives null, the list is refreshed with whatever playlist the
            // activity already has.
            Toast.makeText(
                    this,
                    R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            this.refreshListAdapter(this.getListView());
        }
    }

    /**
     * statusText keeps the text even without a view, so it is saved with the instance state and
     * the receivers can compare it with the "no track" text.
     */
    final void setTrackTitleText(final String text) {
        this.statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Preferences win. Since getString falls back to OFF and valueOf never returns null, the chain
     * through the playlist and the service runs only when getSharedPreferences returns null. A
     * stored name that is no RepeatMode constant makes valueOf throw.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences =
                getSharedPreferences(
                        "com.alnoro.agastudio.AudioActivity",
                        Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            repeatMode = RepeatMode.valueOf(
                    sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        final SharedPreferences sharedPreferences =
                getSharedPreferences(
                        "com.alnoro.agastudio.AudioActivity",
                        Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            playlistMode = PlaylistMode.valueOf(
                    sharedPreferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Stores the first visible row and the pixel offset of its top edge for refreshListAdapter's
     * setSelectionFromTop; row 12 scrolled 30 px up stores 12 and -30. With a playlist, its player
     * state and current index are stored too.
     */
    private void saveListPosition() {
        final int firstVisiblePosition = this.getListView().getFirstVisiblePosition();
        final View firstChild = this.getListView().getChildAt(0);
        // An empty list has no first child, so the offset is 0.
        final int top = (firstChild == null) ? 0 : firstChild.getTop();
        final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                editor.putInt("listTop", top);

                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * The activity and the service can hold different playlist objects, so isSamePlaylist decides;
     * a missing service or playlist counts as not playing from it.
     */
    final boolean isPlayingFromPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Stops the blinking of the current time and leaves it visible
    void stopBlinking() {
        if ((timeBlinker != null) && (currentTimeView != null)) {
            timeBlinker.handler.removeCallbacks(timeBlinker.blinkRunnable);
            timeBlinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing telephony manager counts as a phone, so only an explicit PHONE_TYPE_NONE removes
     * or refuses the ringtone option.
     */
    private boolean hasPhone() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The subject comes from the first source with text: the service's now-playing text unless it
     * is the "no track" placeholder, plus the URI of a URL item; else the activity's current item
     * through buildTitleText; else the generic share name. A service with a track always takes the
     * first branch, even for another playlist, and when that yields nothing the generic name is
     * used, not the activity's item. A URL item with no text gives just its URI.
     */
    private Intent createShareIntent() {
        String shareSubject = "";

        if ((audioService != null) && audioService.hasTrack()) {
            final String nowPlayingText = audioService.getNowPlayingText();

            if ((nowPlayingText != null) &&
                    (nowPlayingText.length() > 0) &&
                    !nowPlayingText.equals(getString(R.string.no_track))) {
                shareSubject = getString(R.string.listening_to, nowPlayingText);
            }

            final AudioItem item = audioService.getCurrentItem();

            if ((item != null) && (item.isUrl())) {
                if (shareSubject.length() > 0) {
                    shareSubject += ' ';
                }

                shareSubject += item.getUri();
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            shareSubject =
                    buildTitleText(playlist.getCurrentItem());
        }

        if (shareSubject.length() == 0) {
            shareSubject = getString(R.string.listening_to, UiHelper.getShareName(this, themeId));
        }

        final Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);

        return (sendIntent);
    }

    /**
     * Before the menu exists the request is remembered in startProgressWhenReady and applied by
     * onCreateOptionsMenu.
     */
    private void showProgressAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Also clears the deferred flag, so a menu built later does not start a spinner that was
     * already ended.
     */
    final void hideProgressAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call, since onStop drops it. Only when the service
     * plays this list is the bar enabled and filled: max from the duration, progress and time
     * texts from the position with -1 shown as 0:00, a new SeekBarListener and the buttons from
     * isPlaying; otherwise the bar is just disabled.
     */
    final void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            if ((audioService != null) &&
                    this.isPlayingFromPlaylist()) {
                this.seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());

                    // A null title view, as left by playTrackAt or onStop, makes the title be
                    // rewritten from the service's text once after those.
                    if (trackTitleView == null) {
                        this.setTrackTitleText(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getPosition();

                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    final int duration = audioService.getDuration();

                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    // The position updater is posted one second (1000 ms) ahead on the seek bar's
                    // handler, and only while the service is playing.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(
                        new SeekBarListener(this));

                this.updatePlayPauseButtons(audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the activity's playlist to the manager through its static setter and starts SAVE to
     * the shared file; the PLAYLIST_SAVED answer changes nothing in the receiver.
     */
    final void savePlaylist() {
        final Intent intent =
                new Intent(
                        "com.alnoro.agastudio.Audio154090.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio154090_PlaylistManager.class);
        intent.putExtra(
                "com.alnoro.agastudio.PlaylistManager.extra.FILENAME",
                "Audio154090_playlist.json");
        Audio154090_PlaylistManager.setPlaylist(playlist);
        this.startService(intent);
    }

    // Makes the current time blink while playback is paused
    void startBlinking() {
        if (timeBlinker != null) {
            // The running flag keeps a second copy of the runnable from being posted; stopBlinking
            // removes it and clears the flag.
            if (!timeBlinker.running) {
                timeBlinker.handler.postDelayed(timeBlinker.blinkRunnable, timeBlinker.intervalMillis);
                timeBlinker.running = true;
            }
        }
    }

    /**
     * Both indicators follow the stored preferences, not the playlist's own modes.
     */
    void updateIndicators() {
        this.updateShuffleIndicator(this.getPlaylistMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();

            // Play hands the activity's playlist to the service and plays its current index, or 0
            // without a playlist, with PLAYER_TYPE 0. Pause and stop only send the service's
            // actions.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();

                    final Intent playIntent =
                            new Intent(audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    playIntent.putExtra(
                            "com.alnoro.agastudio.extra.TRACK_INDEX",
                            (playlist != null) ?
                                    playlist.getCurrentIndex() :
                                    0);
                    playIntent.putExtra(
                            "com.alnoro.agastudio.extra.PLAYER_TYPE",
                            0);
                    this.startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves to the previous track itself;
                // otherwise only the activity's current index moves and the rows are redrawn, with
                // no playback started. Next works the same way.
                if (this.isPlayingFromPlaylist()) {
                    this.startService(new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    final BaseAdapter adapter =
                            (BaseAdapter)getListAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingFromPlaylist()) {
                    this.startService(new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(SkipMode.MANUAL);
                    final BaseAdapter adapter =
                            (BaseAdapter) getListAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // The shuffle box toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                if (this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    this.setPlaylistMode(
                            PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(
                            PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                final RepeatMode repeatMode = this.getRepeatMode();

                // Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(
                                RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(
                                RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(
                                RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position onCreateContextMenu used, and playlistOffset turns it into a
     * playlist index; the group id picks the action. An id of -1 or an unknown group goes to the
     * superclass. Every handled group returns true, even when a cleared flag or a missing playlist
     * made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        final boolean retVal;
        final int position = item.getItemId();

        if (position != -1) {
            final int group = item.getGroupId();
            final int trackIndex = position + playlistOffset;

            switch (group) {
                case AUDIO_CONTEXT_MENU_RINGTONE_GROUP_ID:
                    if (ringtoneEnabled) {
                        this.setAsRingtone(
                                trackIndex,
                                RingtoneManager.TYPE_RINGTONE);
                    }

                    break;

                case AUDIO_CONTEXT_MENU_NOTIFICATION_GROUP_ID:
                    if (notificationEnabled) {
                        this.setAsRingtone(
                                trackIndex,
                                RingtoneManager.TYPE_NOTIFICATION);
                    }

                    break;

                case AUDIO_CONTEXT_MENU_ALARM_GROUP_ID:
                    if (alarmEnabled) {
                        this.setAsRingtone(
                                trackIndex,
                                RingtoneManager.TYPE_ALARM);
                    }

                    break;

                case AUDIO_CONTEXT_MENU_SHARE_GROUP_ID:
                    // The share text comes from buildTitleText, falling back to the generic share
                    // name, and goes out as plain text through ACTION_SEND.
                    if (shareItemEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            final AudioItem audioItem =
                                    playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                String shareSubject = this.buildTitleText(audioItem);

                                if (shareSubject.length() == 0) {
                                    shareSubject = getString(
                                            R.string.listening_to,
                                            UiHelper.getShareName(this, themeId));
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(
                                        Intent.EXTRA_TEXT,
                                        shareSubject);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                        }
                    }

                    break;

                case AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP_ID:
                    if (playlist != null) {
                        final AudioItem audioItem =
                                playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            audioItem.getKind().isLiveStream();

                            // The item must be stored before showDialog, because onPrepareDialog
                            // reads pendingTrackItem to start the fetch.
                            pendingTrackItem = audioItem;
                            this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;

                // Downloads a cacheable item unless it is a live stream. With a bound cache
                // service the call is direct; otherwise a DOWNLOAD intent carries the URI with
                // AUTOPLAY true, and the resulting DOWNLOADED broadcast is what
                // AudioCacheServiceReceiver turns into playback.
                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem =
                                playlist.getItem(trackIndex);

                        if ((audioItem != null) &&
                                audioItem.isCacheable()) {
                            if (!audioItem.getKind().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                            audioItem.getUri(),
                                            false,
                                            true);
                                } else {
                                    final Intent cacheIntent =
                                            new Intent(
                                                    "com.alnoro.agastudio.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    this.getApplicationContext(),
                                                    AudioCacheService.class);
                                    cacheIntent.putExtra(
                                            "com.alnoro.agastudio.extra.FROM_URI",
                                            audioItem.getUri());
                                    cacheIntent.putExtra(
                                            "com.alnoro.agastudio.extra.AUTOPLAY",
                                            true);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }

                    break;

                // Same as the previous case except that the last argument, or the AUTOPLAY extra,
                // is false, so no playback follows the download.
                case 12:
                    if (playlist != null) {
                        final AudioItem audioItem =
                                playlist.getItem(trackIndex);

                        if ((audioItem != null) &&
                                audioItem.isCacheable()) {
                            if (!audioItem.getKind().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                            audioItem.getUri(),
                                            false,
                                            false);
                                } else {
                                    final Intent cacheIntent =
                                            new Intent(
                                                    "com.alnoro.agastudio.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    this.getApplicationContext(),
                                                    AudioCacheService.class);
                                    cacheIntent.putExtra(
                                            "com.alnoro.agastudio.extra.FROM_URI",
                                            audioItem.getUri());
                                    cacheIntent.putExtra(
                                            "com.alnoro.agastudio.extra.AUTOPLAY",
                                            false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }

                    break;

                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        final AudioItem audioItem =
                                playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(
                                    audioItem.getUri());
                        }
                    }

                    break;

                // Both groups play the picked track through playTrackAt.
                case 14:
                    this.playTrackAt(trackIndex);
                    break;

                case 15:
                    this.playTrackAt(trackIndex);
                    break;

                // Acts only when the picked row is the current track of the list the service
                // plays; autoplay is turned off before the pause action is sent.
                case 16:
                    if ((audioService != null) &&
                            (playlist != null)) {
                        final Playlist currentPlaylist =
                                audioService.getPlaylist();

                        final boolean isCurrentTrack =
                                playlist.isSamePlaylist(currentPlaylist) &&
                                        playlist.isCurrentIndex(trackIndex);

                        if (isCurrentTrack) {
                            audioService.refresh();
                            audioService.setAutoplay(false);

                            final Intent pauseIntent =
                                    new Intent(audioService.getPauseAction(),
                                            null, this,
                                            audioService.getClass());
                            this.startService(pauseIntent);
                        }
                    }

                    break;

                // Like the pause case, but sends the stop action.
                case 17:
                    if ((audioService != null) &&
                            (playlist != null)) {
                        final Playlist currentPlaylist =
                                audioService.getPlaylist();

                        final boolean isCurrentTrack =
                                playlist.isSamePlaylist(currentPlaylist) &&
                                        playlist.isCurrentIndex(trackIndex);

                        if (isCurrentTrack) {
                            audioService.refresh();
                            audioService.setAutoplay(false);

                            final Intent stopIntent =
                                    new Intent(audioService.getStopAction(),
                                            null, this,
                                            audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }

                    break;

                // For the current track the service seeks to 0 and the cached progress is reset;
                // for any other track only the cached progress is reset, which needs a bound cache
                // service. Rows are redrawn only when something changed.
                case 18:
                    if ((audioService != null) &&
                            (playlist != null)) {
                        final Playlist currentPlaylist =
                                audioService.getPlaylist();

                        final boolean isCurrentTrack =
                                playlist.isSamePlaylist(currentPlaylist) &&
                                        playlist.isCurrentIndex(trackIndex);

                        boolean updatedAdapter = false;

                        if (isCurrentTrack) {
                            audioService.refresh();
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getItemUri(trackIndex),
                                        0);
                            }

                            updatedAdapter = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getItemUri(trackIndex),
                                    0);
                            updatedAdapter = true;
                        }

                        if (updatedAdapter) {
                            final BaseAdapter adapter =
                                    (BaseAdapter) getListAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                // Removes the cached copy directly, or by a DELETE intent when the cache service
                // is not bound.
                case 19:
                    if (playlist != null) {
                        final AudioItem audioItem =
                                playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.getUri());
                            } else {
                                final Intent removeIntent =
                                        new Intent("com.alnoro.agastudio.AudioCache.action.DELETE",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                removeIntent.putExtra(
                                        "com.alnoro.agastudio.extra.FROM_URI",
                                        audioItem.getUri());
                                startService(removeIntent);
                            }
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            retVal = true;
        } else {
            return super.onContextItemSelected(item);
        }

        return retVal;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.audio_list);
        final ViewStub musicControlsStub =
                (ViewStub)this.findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            // The music controls come from a ViewStub inflated here; if inflation yields nothing
            // the stub is hidden.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep the id it declares.
            musicControlsStub.setInflatedId(View.NO_ID);
            final View musicInfoView = musicControlsStub.inflate();

            if (musicInfoView == null) {
                musicControlsStub.setVisibility(View.GONE);
            } else {
                final TextView trackTitleView =
                        (TextView)musicInfoView.findViewById(R.id.track_title);

                if (trackTitleView != null) {
                    try {
                        // Color.parseColor accepts only #RRGGBB and #AARRGGBB, so a 3- or 4-digit
                        // form is widened by doubling each digit, for example "#abc" to "#aabbcc".
                        // This 7-character value takes the default branch unchanged, and a value
                        // parseColor rejects leaves the default text color.
                        final String color = "#bebebe";
                        String expandedColor = color;

                        if (color.charAt(0) == '#') {
                            switch (color.length()) {
                                case 4: case 5:
                                    expandedColor = "#";

                                    for (int i = 1; i < color.length(); i++) {
                                        expandedColor += color.charAt(i);
                                        expandedColor += color.charAt(i);
                                    }

                                    break;

                                default:
                                    expandedColor = color;
                                    break;
                            }
                        }

                        trackTitleView.setTextColor(Color.parseColor(expandedColor));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        // Button views are cached for updatePlayPauseButtons, and every control sends its taps to
        // onClick.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton =
               (ImageButton)this.findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton =
                (ImageButton)this.findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final View shuffleBox =
                this.findViewById(R.id.indicator_shuffle_box);

        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }

        final View repeatBox =
                this.findViewById(R.id.indicator_repeat_box);

        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }

        if (themeId == -1) {
            themeId = UiHelper.getThemeId(this);
        }

        final ActionBar actionBar = this.getSupportActionBar();

            if (actionBar != null) {
                UiHelper.setupActionBar(actionBar, false,
                        imageLoader.load(this, "gallery"));
                UiHelper.applyTheme(this, actionBar, themeId);
            }

        // A long press on a list row opens the menu built by onCreateContextMenu.
        final ListView listView = this.getListView();
        this.registerForContextMenu(listView);
        boolean getTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was running, or a dialog that was showing, sets getTrackInfo, which
            // decides the max age below.
            if (pendingTrackItem != null) {
                getTrackInfo = true;
            } else {
                getTrackInfo = showingTrackInfo;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                this.setTrackTitleText(statusText);
            }

            // Spinner and refresh-item flags survive recreation, so the rebuilt menu matches
            // manager work still running.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsScrollToCurrent = false;

        // With no manager work running, an expandable playlist is loaded from its file with one
        // day (DAY_IN_MILLIS) as max age, or 0 when track info is needed; otherwise it is built from
        // resources right away. While the manager is busy the result arrives by broadcast, and
        // only a fresh start recomputes the expandable flags.
        if (!Audio154090_PlaylistManager.isActive(this)) {
            playlistIsExpandable = Playlist.isExpandable(this);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylistWithMaxAge((!showingTrackInfo && !getTrackInfo) ? DateUtils.DAY_IN_MILLIS :
                        0L);
            } else {
                playlist = new PlaylistBuilder(this).setPath("Audio154090/playlist_622757_606493_154090").setContext(this).setKind(PlaylistKind.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setActivityClassName(this.getClass().getName()).build();
                this.refreshListAdapter(listView);
            }
        } else {
            // A fresh start recomputes the flags; after recreation they keep the restored values.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistIsExpandable;
            }

            // The spinner reappears for an expansion still under way, and its PLAYLIST_EXPANDED
            // broadcast ends it.
            if (Audio154090_PlaylistManager.isExpanding(this)) {
                this.showProgressAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.onCreate(this, (LinearLayout)this.findViewById(R.id.contentLayout));
        StartupHelper.init(this);

        final Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Item ids carry the row position, not the playlist index, so onContextItemSelected adds
     * playlistOffset again. Entries appear only for a valid index; the track info entry also needs
     * a non-null item, which gives the header its title.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu,
                                    final View view,
                                    final ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, view, info);
        // The cast holds because only the list view is registered for a context menu.
        final AdapterView.AdapterContextMenuInfo adapterInfo =
                (AdapterView.AdapterContextMenuInfo) info;
        final int trackIndex = adapterInfo.position + playlistOffset;

        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            final AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());

                menu.add(
                        AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP_ID,
                        adapterInfo.position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs hasPhone, matching the check in setAsRingtone.
            if (ringtoneEnabled && this.hasPhone()) {
                menu.add(
                        AUDIO_CONTEXT_MENU_RINGTONE_GROUP_ID,
                        adapterInfo.position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(
                        AUDIO_CONTEXT_MENU_NOTIFICATION_GROUP_ID,
                        adapterInfo.position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(
                        AUDIO_CONTEXT_MENU_ALARM_GROUP_ID,
                        adapterInfo.position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareItemEnabled) {
                menu.add(
                        AUDIO_CONTEXT_MENU_SHARE_GROUP_ID,
                        adapterInfo.position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;

        switch (id) {
            case DIALOG_PLAYBACK_ERROR:
                dialog = DialogFactory.createPlaybackErrorDialog(this);
                break;

            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater =
                        LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog, final int whichButton) {
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // Cancelling clears the flag and texts, so a later save or recreation
                            // does not bring the dialog back.
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                                trackInfoTitle = null;
                                trackInfoAlbum = null;
                                trackInfoArtist = null;
                                trackInfoYear = null;
                                trackInfoShoutcast = null;
                                trackInfoDescription = null;
                            }
                        })
                        .create();

                break;

            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(this.getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            // Cancelling stops an unfinished fetch with interruption and clears
                            // the pending item, so a recreated activity does not restart it.
                            public void onCancel(final DialogInterface dialog) {
                                if ((currentLoadTask != null) &&
                                        (currentLoadTask.getStatus() != AsyncTask.Status.FINISHED)) {
                                    currentLoadTask.cancel(true);
                                    currentLoadTask = null;
                                }

                                pendingTrackItem = null;
                            }
                        }
                );

                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(
            final Menu menu) {
        final MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            final MenuItem menuItem =
                    menu.findItem(R.id.share);

            if (menuItem != null) {
                // The share intent is built once, when the menu is created, from what is playing
                // at that moment; share history goes to "share_history.xml".
                final ShareActionProvider shareActionProvider =
                        (ShareActionProvider)menuItem.getActionProvider();

                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");

                    final Intent shareIntent =
                        this.createShareIntent();
                    shareActionProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // Only expandable playlists keep the refresh item, and a spinner requested before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                this.showProgressAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();

        // An unfinished fetch is cancelled, and the references to the pending item, the service
        // and the album art view are dropped along with the view's drawables.
        if (currentLoadTask != null) {
            currentLoadTask.cancel(true);
            currentLoadTask = null;
        }

        pendingTrackItem = null;
        this.audioService = null;

        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    protected void onListItemClick(final ListView list,
                                   final View view,
                                   final int position,
                                   final long id) {
        // Row positions are shifted by playlistOffset, and a negative index is ignored.
        final int trackIndex = position + playlistOffset;

        if (trackIndex >= 0) {
            this.playTrackAt(trackIndex);
        }

        super.onListItemClick(list, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(
            final MenuItem item) {
        boolean retVal = false;
        final int itemId = item.getItemId();

        switch (itemId) {
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(
                            new Intent(this.audioService.getStopAction(),
                                    null,
                                    this,
                                    this.audioService.getClass()));
                }

                retVal = true;
                break;

            // Refresh saves the scroll position first, so refreshListAdapter can return to it once
            // the rebuilt playlist arrives.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                retVal = true;
                break;

            case R.id.share:
                this.startActivity(this.createShareIntent());
                retVal = true;
                break;

            // The shuffle entries leave retVal false, so the item also goes on to
            // UiHelper.handleOptionsItem and then to the superclass.
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(
                        PlaylistMode.SHUFFLE,
                        null);
                break;

            case R.id.shuffle_mode_off:
                this.setPlaylistMode(
                        PlaylistMode.SEQUENTIAL,
                        null);
                break;

            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when a playlist exists.
                if (playlist != null) {
                    this.setRepeatMode(
                            RepeatMode.OFF,
                            null);
                    retVal = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(
                            RepeatMode.ONE_TRACK,
                            null);
                    retVal = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(
                            RepeatMode.ALL_TRACKS,
                            null);
                    retVal = true;
                }

                break;

            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                retVal = true;

                break;
        }

        boolean otherResult = false;

        // Items not handled here go to UiHelper first and reach the superclass only if UiHelper
        // declines.
        if (!retVal) {
            otherResult =
                    UiHelper.handleOptionsItem(this, item);

            if (!otherResult) {
                retVal = super.onOptionsItemSelected(item);
            }
        }

        if (retVal || otherResult) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        // The scroll position is saved on every pause for refreshListAdapter to restore.
        this.saveListPosition();
        isRetaining = false;
    }

    /**
     * For the track info dialog, each section (artist, album, year, stream info, description)
     * shows its heading, separator line and text only when its text is non-empty, and the title
     * falls back to a "no title" string. For the progress dialog it starts the fetch that fills
     * those texts.
     */
    @Override
    protected void onPrepareDialog(final int id,
                                   Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo &&
                    (trackInfoView != null)) {
                TextView textView =
                        (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    if ((trackInfoTitle != null) &&
                            (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View line =
                        trackInfoView.findViewById(R.id.artist_line);
                textView =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);

                boolean empty =
                        (!((trackInfoArtist != null) && (trackInfoArtist.length() > 0)));

                if (!empty) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading =
                        trackInfoView.findViewById(R.id.album_heading);
                line =
                        trackInfoView.findViewById(R.id.album_line);
                textView =
                        (TextView)trackInfoView.findViewById(R.id.album_text);

                empty =
                        (!((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)));

                if (!empty) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading =
                        trackInfoView.findViewById(R.id.year_heading);
                line =
                        trackInfoView.findViewById(R.id.year_line);
                textView =
                        (TextView)trackInfoView.findViewById(R.id.year_text);

                empty =
                        (!((trackInfoYear != null) && (trackInfoYear.length() > 0)));

                if (!empty) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                line =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                textView =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                empty =
                        (!((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)));

                if (!empty) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading =
                        trackInfoView.findViewById(R.id.description_heading);
                line =
                        trackInfoView.findViewById(R.id.description_line);
                textView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);

                empty =
                        (!((trackInfoDescription != null) && (trackInfoDescription.length() > 0)));

                if (!empty) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Restoring the scroll offset is posted to the scroll view, so it runs
                            // on a later pass of the main loop after the new text is set.
                            scrollView.post(new ScrollRestoreRunnable(this, scrollView));
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = pendingTrackItem;

            if (audioItem != null) {
                // Live streams are fetched by StreamInfoTask unless their URL equals lastBadHtml,
                // which gives empty info at once; assets use AssetInfoTask and other items
                // FileInfoTask.
                final boolean isLiveStream =
                        audioItem.getKind().isLiveStream();

                if (isLiveStream) {
                    final String url =
                            audioItem.getUri();

                    if (isNewBadTrack(url)) {
                        pendingTrackItem = audioItem;
                        final StreamInfoListener loadListener =
                                new StreamInfoListener(this, audioItem);
                        final StreamInfoTask loadTask =
                                new StreamInfoTask(loadListener);
                        currentLoadTask = loadTask;
                        loadTask.execute(url);
                    } else {
                        this.postTrackInfo(audioItem,
                                ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;

                    final FileInfoListener loadListener =
                            new FileInfoListener(this, audioItem);

                    if (audioItem.isAsset()) {
                        final AssetInfoTask loadTask =
                                new AssetInfoTask(loadListener);
                        currentLoadTask = loadTask;

                        try {
                            String assetPath = audioItem.getUri();
                            final String folder =
                                    playlist.getFolder();

                            // A non-empty playlist folder prefixes the asset name: folder "t" and
                            // URI "a.mp3" open "t/a.mp3". This needs a playlist.
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }

                            final AssetFileDescriptor afd =
                                    this.getAssets().openFd(assetPath);
                            loadTask.execute(afd);
                        } catch (IOException e) {
                            // If the asset cannot be opened the task never runs; the fields are
                            // cleared and an error runnable is posted instead.
                            e.printStackTrace();
                            currentLoadTask = null;
                            pendingTrackItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new TrackInfoErrorRunnable(this, audioItem));
                            }
                        }
                    } else {
                        final FileInfoTask loadTask =
                                new FileInfoTask(loadListener);
                        currentLoadTask = loadTask;
                        loadTask.execute(audioItem.getUri());
                    }
                }
            } else if (uiHandler != null) {
                // With no pending item, as after a cancel, a "no track info" runnable is posted.
                uiHandler.post(new NoTrackInfoRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(
            final Menu menu) {
        // The checked shuffle and repeat entries are taken from preferences each time the menu is
        // prepared; an unknown repeat mode checks "off".
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            final SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                menuItem =
                    subMenu.findItem(
                        (this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            final SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                int id = 0;
                final RepeatMode repeatMode = this.getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                menuItem =
                    subMenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload: a manager status of EXPANDED re-expands from
        // resources, SAVED reloads the file with one day as max age, and any other status leaves
        // the list as it is.
        if (playlistIsExpandable) {
            LifecycleHelper.onRestart();
            final PlaylistStatus playlistStatus =
                    Audio154090_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
        // The list state is applied later, in onResume, and then dropped so it is used only once.
        listState = icicle.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            this.getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        isRetaining = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // Only a running fetch saves the item, and onCreate treats its presence as a reason to
        // fetch again.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString(LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read live only while it shows; otherwise the key is absent
        // and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Rebinds the service, registers the four receivers and refreshes the playback UI. The stream
     * type is read again on every start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);

        UiHelper.updateActionBar(this.getSupportActionBar(), themeId);

        streamType = PodcastPreferences.getStreamType(this);

        // The audio service is bound only when neither bound nor already requested, so repeated
        // starts and playTrackAt do not stack bindings.
        if (!serviceBound &&
                !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent serviceIntent =
                    new Intent("com.alnoro.agastudio.audio.action.START",
                            null, this,
                            AudioService.class);
            serviceIntent.putExtra(
                    "com.alnoro.agastudio.extra.PLAYER_TYPE",
                    0);
            this.bindService(serviceIntent, audioServiceConnection,
                    BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start and unbound unconditionally in onStop, keeping
        // the two calls paired.
        this.bindService(new Intent(this, AudioCacheService.class), audioCacheConnection,
                BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction("com.alnoro.agastudio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.alnoro.agastudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.alnoro.agastudio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.alnoro.agastudio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.alnoro.agastudio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio154090$AudioServiceReceiver(this);

            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction(
                    "com.alnoro.agastudio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                    "com.alnoro.agastudio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio154090$SetRingtoneReceiver(this);

            if (setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter();
            intentFilter.addAction(
                    "com.alnoro.agastudio.Audio154090.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.alnoro.agastudio.Audio154090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.alnoro.agastudio.Audio154090.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.alnoro.agastudio.Audio154090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.alnoro.agastudio.Audio154090.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver =
                    new Audio154090$PlaylistManagerReceiver(this);

            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction("com.alnoro.agastudio.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.alnoro.agastudio.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // This receiver has no constructor taking the activity, so its field is set before
            // registration.
            audioCacheServiceReceiver = new Audio154090$AudioCacheServiceReceiver();
            audioCacheServiceReceiver.activity = this;
            this.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving.
        if (playlistIsExpandable) {
            if (!Audio154090_PlaylistManager.isSaving(this)) {
                this.savePlaylist();
            }
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Both flags reset together, so the next onStart binds again.
        if (serviceBound) {
            this.unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        this.unbindService(audioCacheConnection);
        audioCacheService = null;

        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            this.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            this.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            this.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cached views are dropped, so the next refreshPlaybackUi finds them again and rewrites
        // the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Ending the spinner also clears the deferred flag, so a return to the screen starts
        // without one.
        this.hideProgressAction();
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Views found lazily by their setters and by refreshPlaybackUi; trackTitleView and seekBar are
     * dropped in onStop, and playTrackAt clears trackTitleView.
     */
    private ImageButton playButton, pauseButton;
    TextView currentTimeView;

    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text written to the title line, kept even when no view exists.
     */
    String statusText;
    SeekBar seekBar;
    private ImageView albumArtView;
    /**
     * The activity's playlist, replaced by PlaylistManagerReceiver; it may be a different object
     * from the service's copy of the same playlist.
     */
    Playlist playlist;
    PlaylistHolder playlistHolder;
    boolean cacheActionPending;
    AudioService audioService;
    /**
     * Added to each list position to get a playlist index, in row clicks and in both context menu
     * methods.
     */
    private int playlistOffset;

    /**
     * onStop unbinds both connections and sets audioCacheService back to null.
     */
    private ServiceConnection audioServiceConnection =
            new AudioServiceConnection(this);
    private ServiceConnection audioCacheConnection =
            new AudioCacheConnection(this);
    AudioCacheService audioCacheService;

    /**
     * Holds the handler, runnable, interval and running flag that startBlinking and stopBlinking
     * share.
     */
    TimeBlinker timeBlinker =
            new TimeBlinker(new BlinkRunnable(this));

    /**
     * Posted by refreshPlaybackUi one second ahead while the service is playing.
     */
    Runnable positionUpdater = new PositionUpdater(this);
}
