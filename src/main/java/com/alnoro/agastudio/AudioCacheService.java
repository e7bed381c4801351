/*
 * Runs as an Android Service that owns the audio cache and directs the helper services that save
 * it, load it and download files into it. Requests come in as start intents through onStartCommand
 * or as direct calls through the binder. Work goes to AudioCacheSaver, AudioCacheLoader and
 * FileDownloader through startService, and their results come back as broadcasts to the three
 * receivers registered in onCreate. Those receivers update the shared fields cache, cacheFile,
 * pendingFile, savingFile and loadingFile, and the service reports outcomes through its own
 * AudioCache.broadcast actions. Its AudioCacheStore methods pass through to the current cache and
 * return neutral defaults once onDestroy has cleared it.
 */
package com.alnoro.agastudio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore itself, so binder clients can query and update entries without
 * holding the cache object, which the loader receiver replaces whenever a load completes.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    private final Handler handler = new Handler();
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
    AudioCacheListener listener;
    /**
     * The live cache. The loader receiver replaces it when a load completes and onDestroy sets it
     * to null, which is why every pass-through method below checks for null.
     */
    AudioCacheStore cache;
    /**
     * Name of the file the current cache was loaded from. It stays empty until a load completes
     * and is the save target for switchCache and onDestroy.
     */
    String cacheFile = "";
    /**
     * File waiting to be loaded once the current save finishes; an empty string means no switch is
     * pending.
     */
    String pendingFile = "";
    /**
     * Name of the save or load in flight, or empty. The receivers match result broadcasts against
     * these names, and saveCache and loadCache skip a request for the same name. They are set to
     * empty strings in onCreate, not here, so they are null until then.
     */
    String savingFile;
    String loadingFile;
    boolean saving;
    boolean loading;

    public AudioCacheService() {
        cache = new AudioCacheMap();
    }

    void broadcastDownloaded(String item, String name, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.alnoro.agastudio.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnoro.agastudio.extra.FROM_URI", item);
        intent.putExtra("com.alnoro.agastudio.extra.TO_PATH", name);
        intent.putExtra("com.alnoro.agastudio.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    void broadcastDownloading(String item, String name) {
        Intent intent = new Intent();
        intent.setAction("com.alnoro.agastudio.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnoro.agastudio.extra.FROM_URI", item);
        intent.putExtra("com.alnoro.agastudio.extra.TO_PATH", name);
        sendBroadcast(intent);
    }

    void broadcastDeleted(String name, String path) {
        Intent intent = new Intent();
        intent.setAction("com.alnoro.agastudio.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnoro.agastudio.extra.FROM_URI", name);
        intent.putExtra("com.alnoro.agastudio.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    /**
     * The status travels as the enum constant's name, so DownloadStatus.valueOf turns it back.
     */
    void broadcastStatusChange(String item, DownloadStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.alnoro.agastudio.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnoro.agastudio.extra.STATUS", status.name());
        intent.putExtra("com.alnoro.agastudio.extra.FILE", item);
        sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.alnoro.agastudio.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnoro.agastudio.extra.FILENAME", filename);
        sendBroadcast(intent);
    }


    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.alnoro.agastudio.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnoro.agastudio.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.alnoro.agastudio.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnoro.agastudio.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * broadcastError, broadcastErrorMessage and broadcastGenericError share the ERROR action and
     * differ only in their extras: FILE alone, FILE plus ERROR_MESSAGE, or an empty FILE.
     */
    void broadcastError(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.alnoro.agastudio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnoro.agastudio.extra.FILE", filename);
        sendBroadcast(intent);
    }

    void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.alnoro.agastudio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnoro.agastudio.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.alnoro.agastudio.extra.FILE", file);
        sendBroadcast(intent);
    }

    void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.alnoro.agastudio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnoro.agastudio.extra.FILE", "");
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // A missing cache, or the shared EMPTY instance, is swapped for a fresh map before the
        // listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new ServiceCacheListener(this));

        if (downloaderReceiver == null) {
            // An intent matches only if all its categories are in the filter, so adding
            // CATEGORY_DEFAULT here accepts intents that carry it as well as those with no
            // category.
            IntentFilter filter = new IntentFilter("com.alnoro.agastudio.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.alnoro.agastudio.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.alnoro.agastudio.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.alnoro.agastudio.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alnoro.agastudio.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.alnoro.agastudio.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.alnoro.agastudio.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // savingFile and loadingFile become empty strings once their receivers are
                // registered.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alnoro.agastudio.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.alnoro.agastudio.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.alnoro.agastudio.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }

    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On API 33 (TIRAMISU) and later the receiver is registered with RECEIVER_NOT_EXPORTED, so
        // it does not get broadcasts from other apps. Earlier versions use the overload without
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {

        // All receivers are unregistered before the final save below, so this instance never
        // handles the result of that save.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // Starts a save of the current cache to cacheFile. saveCache does nothing when cacheFile
        // is empty, meaning no load ever completed.
        saveCache(cacheFile);

        if (cache != null) {
            cache.setListener(null);
        }
        // From here on the AudioCacheStore methods return their defaults and setters do nothing.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (action.equals("com.alnoro.agastudio.AudioCache.action.START")) {
            // nothing to do; starting the service is enough
        }
        else if (action.equals("com.alnoro.agastudio.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.alnoro.agastudio.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // A missing or empty FILENAME falls back to the default cache file name. The
                // LOAD_CACHE branch below does the same.
                filename = "com.alnoro.agastudio_cache.dat";
            }
            saveCache(filename);
        }
        else if (action.equals("com.alnoro.agastudio.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.alnoro.agastudio.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.alnoro.agastudio_cache.dat";
            }
            loadCache(filename);
        }
        else if (action.equals("com.alnoro.agastudio.AudioCache.action.SET_ITEM")) {
            // not handled
        }
        else if (action.equals("com.alnoro.agastudio.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.alnoro.agastudio.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.alnoro.agastudio.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.alnoro.agastudio.extra.AUTOPLAY", false);
            // The boolean result of download is dropped here, so callers learn the outcome only
            // through broadcasts.
            download(fromUri, overwrite, autoplay);
        }
        else if (action.equals("com.alnoro.agastudio.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.alnoro.agastudio.extra.FROM_URI");
            deleteItem(fromUri);
        }

        // START_NOT_STICKY: after the system kills the service, it does not restart it with a null
        // intent.
        return START_NOT_STICKY;
    }

    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null) {
            // A save to the file already being saved is not restarted. A save to a different file
            // overwrites savingFile, so the saver receiver then drops the earlier save's results
            // as no longer matching.
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra("com.alnoro.agastudio.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                intent.putExtra("com.alnoro.agastudio.extra.FILENAME", filename);
                saving = true;
                savingFile = filename;
                startService(intent);
            }
        }
    }

    void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null) {
            // Same duplicate check for loads. Starting a load of the pending file also clears
            // pendingFile. This method is package-private so the saver receiver can call it.
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.alnoro.agastudio.extra.FILENAME", filename);
                loading = true;
                loadingFile = filename;
                startService(intent);
                if (filename.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    // Saves the current cache first and loads the new one once saving has finished.
    public void switchCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheFile == null || cacheFile.length() == 0) {
                loadCache(filename);
            }
            else if (!filename.equals(cacheFile)) {
                // Example: with cacheFile "a.dat", switchCache("b.dat") records "b.dat" as pending
                // and saves a.dat. When the saver receiver gets the a.dat result, it calls
                // loadCache("b.dat"). With an empty cacheFile there is nothing to save, so the
                // load starts at once. Passing the current name just drops any pending switch.
                pendingFile = filename;
                saveCache(cacheFile);
            }
            else {
                pendingFile = "";
            }
        }
    }

    public void cancelDownload(String item) {
        if (cache != null && item != null && item.length() > 0) {
            DownloadStatus status = cache.getStatus(item);
            // Only an item whose status is DOWNLOADING gets a cancel request; QUEUED and other
            // states are left alone.
            if (status != DownloadStatus.QUEUED && status == DownloadStatus.DOWNLOADING) {
                String action = "com.alnoro.agastudio.FileDownloader.action.CANCEL";
                Intent intent = new Intent(action, null,
                	getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.alnoro.agastudio.extra.FROM_URI", item);
                startService(intent);
            }
        }
    }

    public boolean download(String item, boolean overwrite, boolean autoplay) {
        boolean result = false;
        if (cache != null && item != null && item.length() > 0) {
            // Without overwrite, an item already marked cached whose file still exists gets an
            // immediate ALREADY_IN_CACHE broadcast and status READY, and no download starts.
            if (!overwrite && cache.isCached(item)) {
                String path = cache.getPath(item);
                File f = new File(path);
                if (f.exists()) {
                    result = true;
                    cache.setStatus(item, DownloadStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.alnoro.agastudio.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.alnoro.agastudio.extra.FROM_URI", item);
                    intent.putExtra("com.alnoro.agastudio.extra.TO_PATH", path);
                    intent.putExtra("com.alnoro.agastudio.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                }
            }
        	// Reached when overwrite is set, the item isn't cached, or its file is gone. If
        	// StorageChecker reports storage unavailable, result stays false and nothing is
        	// queued.
        	if (!result && StorageChecker.isAvailable()) {
                result = true;
                cache.setStatus(item, DownloadStatus.QUEUED);
                File cacheDir = new File(cache.getCacheFolder());
                // The cache folder is created if missing before a new path is generated and stored
                // on the item. TO_PATH is then read back from the cache.
                cacheDir.mkdirs();
                String path = cache.createPath(item);
                cache.setPath(item, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.alnoro.agastudio.extra.FROM_URI", item);
                intent.putExtra("com.alnoro.agastudio.extra.TO_PATH", cache.getPath(item));
                intent.putExtra("com.alnoro.agastudio.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.alnoro.agastudio.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.alnoro.agastudio.extra.OVERWRITE", false);
                // The downloader is asked for audio through the Accept header and told to reject
                // responses typed text/html.
                ArrayList<String> badTypes = new ArrayList<String>();
                badTypes.add("text/html");
                intent.putStringArrayListExtra("com.alnoro.agastudio.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                startService(intent);
            }
        }
        return result;
    }

    public boolean deleteItem(String item) {
        boolean result = false;
        // Returns true for any cached item, even when nothing changes, such as an empty path. If
        // the file exists, a DeleteFileTask removes it and DeleteFinishedCallback handles
        // completion. If the file is already gone, the entry is marked unavailable and READY right
        // away.
        if (cache != null && item != null && item.length() > 0 && StorageChecker.isAvailable()) {
            if (cache.isCached(item)) {
                result = true;
                String path = cache.getPath(item);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        DeleteFileTask task = new DeleteFileTask(new DeleteFinishedCallback(this, item, path));
                        task.execute(path);
                    }
                    else {
                        cache.setAvailable(item, false);
                        cache.setStatus(item, DownloadStatus.READY);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public DownloadStatus getStatus(String item) {
        // When the cache is null, the getters return NONE, an empty string, false or
        // CacheItem.empty(), and the setters below do nothing.
        return cache != null ? cache.getStatus(item) : DownloadStatus.NONE;
    }

    @Override
    public String getName(String item) {
        return cache != null ? cache.getName(item) : "";
    }

    @Override
    public String getPath(String item) {
        return cache != null ? cache.getPath(item) : "";
    }

    @Override
    public CacheItem getItem(String item) {
        return cache != null ? cache.getItem(item) : CacheItem.empty();
    }

    @Override
    public String getCacheFolder() {
        return cache != null ? cache.getCacheFolder() : "";
    }

    @Override
    public boolean isCached(String item) {
        return cache != null ? cache.isCached(item) : false;
    }

    @Override
    public boolean hasItem(String item) {
        return cache != null ? cache.hasItem(item) : false;
    }

    @Override
    public void setProgress(String name, int progress) {
        if (cache != null) {
            cache.setProgress(name,progress);
        }
    }

    @Override
    public void setItemState(String name, int progress, DownloadStatus status) {
        if (cache != null) {
            cache.setItemState(name,progress,status);
        }
    }

    @Override
    public void setStatus(String name, DownloadStatus status) {
        if (cache != null) {
            cache.setStatus(name, status);
        }
    }

    @Override
    public void setAvailable(String name, boolean avail) {
        if (cache != null) {
            cache.setAvailable(name, avail);
        }
    }

    @Override
    public void setPath(String name, String path) {
        if (cache != null) {
            cache.setPath(name, path);
        }
    }

    @Override
    public String createPath(String item) {
        return cache != null ? cache.createPath(item) : "";
    }
}
