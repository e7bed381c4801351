/*
 * Takes the saver's SAVED, CANCELLED and ERROR broadcasts for the owning AudioCacheService and
 * carries out the second half of switchCache. A result counts only when its filename equals
 * service.savingFile. It is then sent on as the service's own broadcast, and the saving flag and
 * savingFile are reset. After any matched result a non-empty pendingFile is loaded, so a cache
 * switch goes ahead even when saving the old cache failed or was cancelled.
 */
package com.alnoro.agastudio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{

    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service)
    {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if("com.alnoro.agastudio.AudioCacheSaver.broadcast.SAVED".equals(action))
        {
            String filename = intent.getStringExtra("com.alnoro.agastudio.extra.FILENAME");
            if(filename != null && filename.equals(service.savingFile))
            {
                service.broadcastSaved(filename);
                service.saving = false;
                service.savingFile = "";
                // loadCache clears pendingFile itself when it starts the load. The clear below
                // also covers the case where loadCache returns early, for example because that
                // file is already loading, so a switch is never retried.
                if(service.pendingFile != null && service.pendingFile.length() > 0)
                {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        } else
        if("com.alnoro.agastudio.AudioCacheSaver.broadcast.CANCELLED".equals(action))
        {
            final String filename = intent.getStringExtra("com.alnoro.agastudio.extra.FILENAME");
            if(filename != null && filename.equals(service.savingFile))
            {
                service.broadcastCancelled(filename);
                service.saving = false;
                service.savingFile = "";
                // Same hand-off as after a successful save: the pending switch still goes ahead.
                if(service.pendingFile != null && service.pendingFile.length() > 0)
                {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        } else if("com.alnoro.agastudio.AudioCacheSaver.broadcast.ERROR".equals(action))
        {
            String filename = intent.getStringExtra("com.alnoro.agastudio.extra.FILENAME");
            if(filename != null && filename.equals(service.savingFile))
            {
                service.broadcastGenericError();
                service.saving = false;
                service.savingFile = "";
                // Same hand-off again, so an error while saving the old cache does not block
                // loading the new one.
                if(service.pendingFile != null && service.pendingFile.length() > 0)
                {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        }
    }
}
