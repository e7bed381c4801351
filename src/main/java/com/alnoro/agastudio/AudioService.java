/*
 * Owns at most one MediaPlayer at a time and plays the current track of a playlist set through
 * setPlaylist. PLAY, PAUSE, STOP, PREVIOUS and NEXT arrive as start intents, while bound clients
 * reach the same instance through ServiceBinder. start builds a new player for a track and
 * prepares it asynchronously; the prepared, completion and error callbacks then move playback on
 * or stop it. Every state change goes through setState, which updates the playlist and broadcasts
 * STATE_CHANGED, so the state field and the broadcasts match.
 */
package com.alnoro.agastudio;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist with a MediaPlayer and reports every change as a broadcast.
 */
public class AudioService extends Service {
    private static final String ACTION = "com.alnoro.agastudio.audio.action.";
    private static final String BROADCAST = "com.alnoro.agastudio.broadcast.";
    private static final String EXTRA = "com.alnoro.agastudio.extra.";

    private MediaPlayer player;
    /**
     * True only from onPrepared until the player is released; while false, pausing, resuming and
     * seeking do nothing, and duration and position give -1.
     */
    private boolean prepared;
    private Playlist playlist;
    /**
     * Track the current player was built for; null after stop.
     */
    private AudioItem currentItem;
    private PlayerState playerState = PlayerState.Stopped;
    /**
     * Kept so that a mode set with no playlist is remembered; getRepeatMode prefers the playlist's
     * own.
     */
    private RepeatMode repeatMode = RepeatMode.OFF;
    private boolean autoplay;
    /**
     * Set from PLAY's PLAYER_TYPE extra, kept when the extra is absent, and sent with every
     * STATE_CHANGED.
     */
    private int playerType;

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public void onDestroy() {
        this.releasePlayer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = (intent != null) ? intent.getAction() : null;

        if (this.getPlayAction().equals(action)) {
            // A missing TRACK_INDEX gives -1, which play treats as a request for the current
            // track.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            this.play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        } else if (this.getPauseAction().equals(action)) {
            // A pause while Preparing or already Paused is ignored.
            if ((playerState == PlayerState.Playing) && prepared) {
                player.pause();
                this.setState(PlayerState.Paused);
            }
        } else if (this.getStopAction().equals(action)) {
            this.stop();
        } else if ((playlist != null) && this.getPreviousAction().equals(action)) {
            this.skipped(playlist.previous());
        } else if ((playlist != null) && this.getNextAction().equals(action)) {
            this.skipped(playlist.next(SkipMode.MANUAL));
        }

        return START_NOT_STICKY;
    }

    /**
     * A skip plays the new current track, unless the player is stopped: then only the current
     * track moves.
     */
    private void skipped(final boolean moved) {
        // Example: while Paused, a NEXT that moves starts the new track, which plays once prepared
        // instead of staying paused; while Stopped, it only broadcasts Stopped again.
        if (moved && (playerState != PlayerState.Stopped)) {
            this.start(playlist.getCurrentItem());
        } else if (moved) {
            this.setState(PlayerState.Stopped);
        }
    }

    /**
     * Plays the track at index, or the playlist's current track when index is not valid. A paused
     * track is resumed and a playing one goes on.
     */
    private void play(final int index) {
        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentItem() == null) {
            // With no valid index and no current track, a manual next picks one; if there is still
            // none, item stays null and nothing plays.
            playlist.next(SkipMode.MANUAL);
        }

        final AudioItem item = playlist.getCurrentItem();

        // Same track with a live player: resume only if paused and prepared; if it is playing or
        // still preparing, leave it.
        if ((player != null) && AudioItem.isSameTrack(item, currentItem)) {
            if ((playerState == PlayerState.Paused) && prepared) {
                player.start();
                this.setState(PlayerState.Playing);
            }
        } else if (item != null) {
            this.start(item);
        }
    }

    private void start(final AudioItem item) {
        // Releasing first keeps only one MediaPlayer and clears prepared for the new one.
        this.releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(final MediaPlayer mediaPlayer) {
                // The player posts its callbacks to the looper of the thread that created it, here
                // the main thread, alongside the command handlers.
                prepared = true;
                mediaPlayer.start();
                setState(PlayerState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(final MediaPlayer mediaPlayer) {
                // When the playlist reports no next track, playback stops and currentItem is
                // cleared.
                if ((playlist != null) && playlist.next(SkipMode.AUTOMATIC)) {
                    start(playlist.getCurrentItem());
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
                fail("Unable to play " + item.getTitle() + " (error " + what + ", " + extra + ")");
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });

        try {
            if (item.isAsset()) {
                final String folder = (playlist != null) ? playlist.getFolder() : null;
                // Asset URIs are relative to the playlist folder: folder "tracks" and URI "a.mp3"
                // open "tracks/a.mp3", while an empty or missing folder uses the URI alone; openFd
                // works only for assets stored uncompressed.
                final AssetFileDescriptor afd = this.getAssets().openFd(
                        ((folder != null) && (folder.length() > 0)) ?
                                folder + "/" + item.getUri() :
                                item.getUri());
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.getUri());
            }

            // Preparing and the track and text broadcasts go out before prepareAsync, so receivers
            // see them before the Playing sent from onPrepared.
            this.setState(PlayerState.Preparing);
            this.broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            this.broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA + "NOW_PLAYING_TEXT", this.getNowPlayingText()));
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure while setting up the data source stops playback and sends ERROR with the
            // message.
            this.fail("Unable to play " + item.getTitle() + ": " + e.getMessage());
        }
    }

    private void fail(final String message) {
        // Stopping first means receivers get STATE_CHANGED to Stopped before the ERROR broadcast.
        this.stop();
        this.broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void stop() {
        this.releasePlayer();
        currentItem = null;
        this.setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }

        prepared = false;
    }

    private void setState(final PlayerState state) {
        playerState = state;
        // The playlist is refreshed before the broadcast, so rows redrawn in response already show
        // the new state.
        this.refresh();
        this.broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void broadcast(final Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    /**
     * Gives the playlist the player's state, so that its rows show it.
     */
    public void refresh() {
        if (playlist != null) {
            playlist.setPlayerState(playerState);
        }
    }

    public boolean shouldAutoplay() {
        return autoplay;
    }

    public void setAutoplay(final boolean autoplay) {
        this.autoplay = autoplay;
    }

    public boolean isIdle() {
        return (playerState == PlayerState.Stopped);
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return this.getString(R.string.no_track);
        }

        final String title = currentItem.getTitle();
        // A null or empty title falls back to the URI.
        return ((title != null) && (title.length() > 0)) ? title : currentItem.getUri();
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.getRepeatMode() : repeatMode;
    }

    public void setRepeatMode(final RepeatMode mode) {
        // Stored locally as well, so getRepeatMode can return it while there is no playlist.
        repeatMode = mode;

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    public PlaylistMode getPlaylistMode() {
        return (playlist != null) ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }

    public boolean hasTrack() {
        // True from start until release, including while preparing.
        return (player != null);
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return (playerState == PlayerState.Playing);
    }

    public void seekTo(final int millis) {
        if (prepared) {
            // Seeks before prepare are dropped; POSITION_CHANGED reports the requested time, not
            // the position the player ends up at.
            player.seekTo(millis);
            this.broadcast(new Intent(BROADCAST + "POSITION_CHANGED")
                    .putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }
}
