/*
 * Holds the blog id, its business id and an OK flag.
 */
package com.wellano.android.solomo.app.Events;

public class EventDestroyBlogFinished {
    public String                       mBlogId,
                                        mBusinessId;
    public boolean                      mOKFlag;
}
