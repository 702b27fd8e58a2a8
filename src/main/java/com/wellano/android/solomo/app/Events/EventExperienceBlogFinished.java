/*
 * Pairs an ExperienceBlog model with a success flag, both public and mutable.
 */
package com.wellano.android.solomo.app.Events;

import com.wellano.android.solomo.app.Models.ExperienceBlog;

public class EventExperienceBlogFinished {
    public ExperienceBlog mBlog;

    public boolean mFlagOk;
}
