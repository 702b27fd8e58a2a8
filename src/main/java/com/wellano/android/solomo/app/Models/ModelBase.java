/*
 * Integer codes for message kinds, from text (0) through member change (9); they are plain ints,
 * so anything that stores or compares message types relies on these exact numbers.
 */
package com.wellano.android.solomo.app.Models;

public class ModelBase {

	public static final int EZ_MSG_TYPE_TEXT=0;
	public static final int EZ_MSG_TYPE_PHOTO=1;
	public static final int EZ_MSG_TYPE_DEAL=2;
	public static final int EZ_MSG_TYPE_BUSINESS=3;
	public static final int EZ_MSG_TYPE_EVENT=4;
	public static final int EZ_MSG_TYPE_REVIEW=5;
	public static final int EZ_MSG_TYPE_MAP=6;
	public static final int EZ_MSG_TYPE_PRODUCT=7;
	public static final int EZ_MSG_TYPE_BLOG=8;
	/**
	 * Note the EZ_MGS spelling, so searching for the EZ_MSG_ prefix does not find this constant.
	 */
	public static final int EZ_MGS_TYPE_CHANGE_MEMBER=9;
}
