/*
 * Public-field holder pairing a success flag with blog text and two ids.
 */
package com.wellano.android.solomo.app.Events;

public class EventUpdateBlogFinished {
    public boolean mOKFlag;
    public String mBlog;
    public String mBlogId;
    public String mBusinessId;
}
