/*
 * Copies the file downloader's progress broadcasts into the service's cache entries and sends them
 * on under the service's own actions. Every branch first needs a non-empty FROM_URI that the cache
 * already holds (hasItem), so reports for unknown items change nothing. DOWNLOADING, DOWNLOADED,
 * CANCELLED and ERROR each set the matching DownloadStatus, and DOWNLOADED also marks the item
 * available and passes on the autoplay flag. The receiver reads service.cache directly. onCreate
 * sets the cache before registering this receiver, and onDestroy unregisters it before clearing
 * the cache.
 */
package com.alnoro.agastudio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
{

    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service)
    {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if("com.alnoro.agastudio.FileDownloader.broadcast.DOWNLOADING".equals(action))
        {
            String fromUri = intent.getStringExtra("com.alnoro.agastudio.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri))
            {
                String toPath = intent.getStringExtra("com.alnoro.agastudio.extra.TO_PATH");
                service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADING);
                service.broadcastDownloading(fromUri, toPath);
            }
        }
        // The CANCELLED and ERROR tests below chain off this test, not off the DOWNLOADING one.
        // The actions differ, so at most one branch matches a given intent.
        if("com.alnoro.agastudio.FileDownloader.broadcast.DOWNLOADED".equals(action))
        {
            String fromUri = intent.getStringExtra("com.alnoro.agastudio.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0)
            {
                if(service.cache.hasItem(fromUri))
                {
                    String toPath = intent.getStringExtra("com.alnoro.agastudio.extra.TO_PATH");
                    service.cache.setAvailable(fromUri, true);
                    service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.alnoro.agastudio.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(fromUri, toPath, autoplay);
                }
            }
        } else
        if("com.alnoro.agastudio.FileDownloader.broadcast.CANCELLED".equals(action))
        {
            String fromUri = intent.getStringExtra("com.alnoro.agastudio.extra.FROM_URI");
            // A cancel only updates the status; no service broadcast is sent for it.
            if(fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri))
                service.cache.setStatus(fromUri, DownloadStatus.CANCELLED);
        } else
        if("com.alnoro.agastudio.FileDownloader.broadcast.ERROR".equals(action))
        {
            String fromUri = intent.getStringExtra("com.alnoro.agastudio.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri))
            {
                service.cache.setStatus(fromUri, DownloadStatus.ERROR);
                String errorMessage = intent.getStringExtra("com.alnoro.agastudio.extra.ERROR_MESSAGE");
                // A missing or empty message falls back to the generic ERROR broadcast, whose FILE
                // extra is empty. Otherwise broadcastError puts the message text itself in the
                // FILE extra.
                if(errorMessage == null || errorMessage.length() <= 0)
                    service.broadcastGenericError();
                else
                    service.broadcastError(errorMessage);
            }
        }
    }
}
