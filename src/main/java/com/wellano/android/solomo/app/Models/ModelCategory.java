/*
 * A category with a display keyword, a search term and an image, held either as a string from JSON
 * or as an int resource. The JSON constructor reads "name", "img" and "search" in that order. A
 * missing key throws, the catch prints it, and the fields after it stay null. The four-argument
 * constructor sets the int resource instead and leaves mImage null.
 */
package com.wellano.android.solomo.app.Models;

import org.json.JSONObject;

public class ModelCategory {

	public static final String JSON_KEY_KEYWORD = "name";
	public static final String JSON_KEY_IMAGE = "img";
	public static final String JSON_KEY_SEARCH_TERM = "search";
	/**
	 * Stays 0 for categories built from JSON, since only the four-argument constructor and setId
	 * set it.
	 */
	private long mId;
	private String mKeyword;
	private String mSearchTerm;
	private String mImage;
	private int mImageResource;

	public ModelCategory() {
	}
	
	public ModelCategory(JSONObject jsonObject) {
		try {
			mKeyword = jsonObject.getString(JSON_KEY_KEYWORD);
			mImage = jsonObject.getString(JSON_KEY_IMAGE);
			mSearchTerm = jsonObject.getString(JSON_KEY_SEARCH_TERM);
		} catch (Exception exc) {
			exc.printStackTrace();
		}

	}
	
	public ModelCategory(long id, String keyword,String searchTerm,int imageResource){
		mId = id;
		mKeyword = keyword;
		mSearchTerm = searchTerm;
		mImageResource = imageResource;
	}
	
	public String getKeyword() {
		return mKeyword;
	}

	public void setKeyword(String keyword) {
		mKeyword = keyword;
	}
	
	public String getImage() {
		return mImage;
	}

	public void setImage(String image) {
		mImage = image;
	}
	
	public String getSearchTerm() {
		return mSearchTerm;
	}

	public void setSearchTerm(String term) {
		mSearchTerm = term;
	}
	
	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public int getImageResource() {
		return mImageResource;
	}

	/**
	 * This overload of setImage stores the int resource, not the string image; an int argument
	 * selects it.
	 */
	public void setImage(int image) {
		mImageResource = image;
	}

}
