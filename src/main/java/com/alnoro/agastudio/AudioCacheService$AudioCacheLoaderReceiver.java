/*
 * Takes the result broadcasts from the cache loader for the owning AudioCacheService and either
 * adopts the loaded cache or clears the load in progress. Each branch acts only when the reported
 * filename equals service.loadingFile, so results for a load that is no longer current change
 * nothing. Every matched result resets the service's loading flag and loadingFile, so loadCache
 * can later start a load of the same name again.
 */
package com.alnoro.agastudio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{

    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service)
    {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if("com.alnoro.agastudio.AudioCacheLoader.broadcast.LOADED".equals(action))
        {
            String filename = intent.getStringExtra("com.alnoro.agastudio.extra.FILENAME");
            if(filename != null && filename.equals(service.loadingFile))
            {
                service.cacheFile = filename;
                // The loaded AudioCacheMap replaces the service's cache as a whole. cacheFile is
                // set first, so later saves from switchCache and onDestroy write back to the file
                // this cache came from.
                service.cache = (AudioCacheMap)intent.getParcelableExtra("com.alnoro.agastudio.extra.AUDIO_CACHE");
                // Clearing pendingFile stops the saver receiver from asking for a second load of
                // this same file after the next save.
                if(filename.equals(service.pendingFile))
                    service.pendingFile = "";
                // A listener is attached to the new cache before the LOADED broadcast goes out.
                service.cache.setListener(new LoaderCacheListener(this));
                service.broadcastLoaded(filename);
                service.loading = false;
                service.loadingFile = "";
            }
        } else
        if("com.alnoro.agastudio.AudioCacheLoader.broadcast.CANCELLED".equals(action))
        {
            final String filename = intent.getStringExtra("com.alnoro.agastudio.extra.FILENAME");
            if(filename != null && filename.equals(service.loadingFile))
            {
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFile = "";
            }
        } else
        if("com.alnoro.agastudio.AudioCacheLoader.broadcast.ERROR".equals(action))
        {
            final String filename = intent.getStringExtra("com.alnoro.agastudio.extra.FILENAME");
            if(filename != null && filename.equals(service.loadingFile))
            {
                service.broadcastGenericError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
