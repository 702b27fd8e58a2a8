/*
 * Holds a blog string, its business id and an OK flag.
 */
package com.wellano.android.solomo.app.Events;

public class EventCreateBlogFinished {
    public String                       mBlog,
                                        mBusinessId;
    public boolean                      mOKFlag;
}
