/*
 * Keeps per-URI download state (file path, status, progress, availability) in insertion order and
 * reports status changes to one listener. It serializes itself in one binary layout, used both for
 * the saved cache file and for parcels. Setters create an item's entry on first use, while getters
 * fall back to an empty item without adding one. A map read back from file or parcel has no
 * listener, so setListener must be called again.
 */
package com.alnoro.agastudio;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by URI, with their files in a folder on external storage. Status changes go
 * to the listener.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /**
     * One shared instance, so a change made through EMPTY is seen by every other user of it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps first-touch order, which is also the order writeTo stores.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private String cacheDir;
    private AudioCacheListener listener;

    public AudioCacheMap() {
        // Default folder on external storage; readFrom replaces it with the stored folder.
        cacheDir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.alnoro.agastudio/cache/audio").getPath();
    }

    /**
     * Returns the existing entry or adds a new one, so every setter creates the item.
     */
    private CacheItem obtain(final String item) {
        CacheItem cacheItem = items.get(item);

        if (cacheItem == null) {
            cacheItem = new CacheItem();
            items.put(item, cacheItem);
        }

        return cacheItem;
    }

    public void setListener(final AudioCacheListener listener) {
        this.listener = listener;
    }

    public DownloadStatus getStatus(final String item) {
        return this.getItem(item).status;
    }

    public String getName(final String item) {
        return new File(this.getPath(item)).getName();
    }

    public String getPath(final String item) {
        return this.getItem(item).path;
    }

    public CacheItem getItem(final String item) {
        final CacheItem cacheItem = items.get(item);
        // A missing item gives CacheItem.empty() and is not added, so hasItem stays false.
        return (cacheItem != null) ? cacheItem : CacheItem.empty();
    }

    public String getCacheFolder() {
        return cacheDir;
    }

    public boolean isCached(final String item) {
        return this.getItem(item).available;
    }

    public boolean hasItem(final String item) {
        return items.containsKey(item);
    }

    public void setProgress(final String name, final int progress) {
        this.obtain(name).progress = progress;
    }

    public void setItemState(final String name, final int progress, final DownloadStatus status) {
        this.setProgress(name, progress);
        this.setStatus(name, status);
    }

    public void setStatus(final String name, final DownloadStatus status) {
        final CacheItem cacheItem = this.obtain(name);

        // Setting the same status again sends nothing; the listener is called on the thread that
        // set the status.
        if (cacheItem.status != status) {
            cacheItem.status = status;

            if (listener != null) {
                listener.onStatusChanged(name, status);
            }
        }
    }

    public void setAvailable(final String name, final boolean avail) {
        this.obtain(name).available = avail;
    }

    public void setPath(final String name, final String path) {
        this.obtain(name).path = path;
    }

    /**
     * The URI's last path segment behind a hash of the whole URI, so that equal file names of
     * different URIs do not meet.
     */
    public String createPath(final String item) {
        final String name = item.replaceAll("[?#].*$", "").replaceAll("^.*/", "")
                .replaceAll("[^A-Za-z0-9._-]", "_");
        // The hash covers the whole URI, query included; toHexString prints a negative hashCode as
        // unsigned hex, so the prefix never has a minus sign.
        return new File(cacheDir, Integer.toHexString(item.hashCode()) + "_" + name).getPath();
    }

    /**
     * Layout: folder, item count, then for each item its key, path, status name, available flag
     * and progress; each item needs a non-null path and status here, and readFrom reads the fields
     * in exactly this order.
     */
    void writeTo(final DataOutput out) throws IOException {
        out.writeUTF(cacheDir);
        out.writeInt(items.size());

        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem cacheItem = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(cacheItem.path);
            out.writeUTF(cacheItem.status.name());
            out.writeBoolean(cacheItem.available);
            out.writeInt(cacheItem.progress);
        }
    }

    static AudioCacheMap readFrom(final DataInput in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        map.cacheDir = in.readUTF();

        // A count of 0 or less reads no items; a repeated key reuses its entry, so the later
        // record wins.
        for (int count = in.readInt(); count > 0; count--) {
            final CacheItem cacheItem = map.obtain(in.readUTF());
            cacheItem.path = in.readUTF();
            cacheItem.status = DownloadStatus.valueOf(in.readUTF());
            cacheItem.available = in.readBoolean();
            cacheItem.progress = in.readInt();
        }

        return map;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The parcel holds the same bytes as the cache file.
     */
    public void writeToParcel(final Parcel out, final int flags) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try {
            this.writeTo(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        out.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        public AudioCacheMap createFromParcel(final Parcel in) {
            try {
                // Read errors become IllegalStateException, because createFromParcel cannot throw
                // IOException.
                return readFrom(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
