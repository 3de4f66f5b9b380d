/*
 * Serializable book record from the server, combined with local download state from a
 * DownloadItem, plus helpers that store book lists in ObjectCache. set copies status, sizes,
 * storage and type from the item and keeps the item, which getBaseDir needs. The item is
 * transient, so it is lost on serialization and must be set again afterwards. Book lists are
 * cached per user under two keys, one of them for expired books, and the writes run on a
 * background thread.
 */
package com.belsalin.rest.response.dao;

import android.content.Context;

import com.taldaro.StoragePaths;
import com.taldaro.database.DownloadItem;
import com.taldaro.session.UserSession;
import com.taldaro.util.cache.ObjectCache;

import java.io.Serializable;
import java.util.ArrayList;

public class Book implements Serializable
{
    public static final long serialVersionUID = -84080410101010L;

    public static final String COVER_POST_FIX = "/thumbnail/t_0001.ipf";

    public String bid;
    public String title;
    public String author;
    public String description;
    public String cover_img;
    public int lev_idx;
    public int s1c, s2c, s3c, s4c, s5c;
    public int storage;
    public int total_pages;
    public int s2_audio_runtime;
    public String ser_title;
    public int ser_idx;
    public String lev_title;
    public long latest_time;
    public String cat_title;
    public int word_count;
    public String cefr;
    public int start_page;
    public int end_page;
    public int mdr_support;
    public long expire_time;
    public String content_zip_url;
    public String prev_game_zip_url;
    public String rev_game_zip_url;
    public int difficult;
    public int level_group_idx;
    public boolean purchased = true;
    public int status = 7;
    public long downloaded;
    public long totalSize;
    public int type;
    public String download_xml_url;

    public transient DownloadItem item;

    public String getBaseDir()
    {
        return StoragePaths.getItemPath(item);
    }

    public void set(DownloadItem item)
    {
        this.item = item;
        status = item.status;
        downloaded = item.downloaded;
        totalSize = item.totalSize;
        storage = item.storage;
        type = item.type;
    }

    /**
     * Returns at once and the write runs on a new thread, so a read straight after it may still
     * see the old list. The list is passed by reference, so changes made before the thread runs
     * end up in the cache.
     */
    static public void cache(final Context context, ArrayList<Book> books, final boolean expire)
    {
        final ArrayList<Book> target = books;
        new Thread()
        {
            @Override
            public void run()
            {
                ObjectCache.put(context, key(context, expire), target);
            }
        }.start();
    }

    /**
     * Reads the list stored under the matching key; the cast to ArrayList<Book> is unchecked.
     */
    static public ArrayList<Book> cache(Context context, boolean expire)
    {
        return (ArrayList<Book>) ObjectCache.get(context, key(context, expire));
    }

    /**
     * Removes both the normal list and the expired list for the current user; the sample list
     * stays.
     */
    static public void clear(Context context)
    {
        ObjectCache.remove(context, key(context, false));
        ObjectCache.remove(context, key(context, true));
    }

    /**
     * true selects the expired key. For example, user id 42 gives expired_books_42, and false
     * gives books_42.
     */
    static private String key(Context context, boolean purchased)
    {
        if(purchased)
        {
            return "expired_books_" + UserSession.getUserId(context);
        }

        return "books_" + UserSession.getUserId(context);
    }

    /**
     * The sample list uses one fixed key, shared by all users.
     */
    static public ArrayList<Book> cacheSample(Context context)
    {
        return (ArrayList<Book>) ObjectCache.get(context, "sample");
    }

    static public void cacheSample(final Context context, ArrayList<Book> books)
    {
        final ArrayList<Book> target = books;
        new Thread()
        {
            @Override
            public void run()
            {
                ObjectCache.put(context, "sample", target);
            }
        }.start();
    }
}
