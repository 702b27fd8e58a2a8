package com.wellano.android.solomo.app.Models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class to convert the json object inside the API response.
 */

public class ExperienceBlog {

  /**
   * This are the JSON keys from each blog object inside the API array.
   */
  private static final String JSON_KEY_TITLE = "title";
  /**
   * The excerpt and the title are both objects holding their text under JSON_KEY_RENDERED.
   */
  private static final String JSON_KEY_SNIPPET = "excerpt";
  private static final String JSON_KEY_RENDERED = "rendered"; // This is the subKey from JSON_KEY_TITLE && JSON_KEY_SNIPPET

  /**
   * We do extra parsing to get the one image we need.
   */
  private String mCover;

  private String mTitle;
  private String mSnippet;

  /**
   * Any missing key only logs, so fields read after the failure stay null and getters can return
   * null.
   */
  public ExperienceBlog(JSONObject objBlog) {

    try {
      JSONObject objTitle = objBlog.getJSONObject(JSON_KEY_TITLE);
      JSONObject objSnippet = objBlog.getJSONObject(JSON_KEY_SNIPPET);
      // The chain needs a nonempty "wp:featuredmedia" array with a "medium_large" size; if any
      // link is absent, the title and snippet are not set either, because they are assigned after
      // this.
      JSONObject objImage = objBlog.getJSONObject("_embedded").getJSONArray("wp:featuredmedia")
              .getJSONObject(0).getJSONObject("media_details")
              .getJSONObject("sizes").getJSONObject("medium_large");

      mTitle = objTitle.getString(JSON_KEY_RENDERED);
      mSnippet = objSnippet.getString(JSON_KEY_RENDERED);
      mCover = objImage.getString("source_url");

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public String getTitle() {
    return mTitle;
  }

  public String getCover() {
    return mCover;
  }

  public String getSnippet(){
    return mSnippet;
  }
}
