/*
 * Serializable user profile kept in a private app file named user, with static helpers to save,
 * load and wipe it and to check for the fixed sample account. set serializes this object into the
 * file, get reads it back, and clear empties the file, so a later get fails and returns null. I/O
 * errors are printed and swallowed, so callers see only a null user or an unsaved write.
 */
package com.belsalin.rest.response.dao;

import android.content.Context;

import com.taldaro.session.UserSession;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class User implements Serializable
{
    public final static int SAMPLE_USER_ID = 0;

    public final static String SAMPLE_USER_NAME = "sample";

    public static final long serialVersionUID = -84080410101010L;
    public int area;
    public String area_name;
    public long id;
    public String loginid;
    public String name;
    public String parent_name;
    public long birthday;
    public String phone;
    public String email;
    public String profile_img;
    public int rewardpoints;

    public static void clear(Context context)
    {
        try
        {
            // Mode 0 is private mode, which replaces the existing contents; nothing is written, so
            // the file is left empty.
            FileOutputStream outputStream = context.openFileOutput("user", 0);
            outputStream.flush();
            outputStream.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    public void set(Context context)
    {
        try
        {
            FileOutputStream outputStream = context.openFileOutput("user", 0);
            ObjectOutputStream s = new ObjectOutputStream(outputStream);
            s.writeObject(this);
            s.close();
            outputStream.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    public static User get(Context context)
    {
        User user = null;

        try
        {
            FileInputStream inputStream = context.openFileInput("user");
            ObjectInputStream s = new ObjectInputStream(inputStream);
            user = (User) s.readObject();
            s.close();
            inputStream.close();
        }
        catch(IOException | ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        return user;
    }

    static public boolean isSampleUser(Context context)
    {
        User user = get(context);
        // Either marker counts: id 0 or the name sample. If no user can be read, the result is
        // false.
        return user != null && (user.id == SAMPLE_USER_ID || user.name.equals(SAMPLE_USER_NAME));
    }

    static public void setSampleUser(Context context)
    {
        User user = new User();
        user.id = SAMPLE_USER_ID;
        user.name = SAMPLE_USER_NAME;
        user.set(context);

        // Also stores the id in UserSession as the string 0, next to the file copy.
        UserSession.setUserId(context, String.valueOf(user.id));
    }
}
