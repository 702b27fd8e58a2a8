/*
 * Reads one blog post, stored as a JSON string in the default shared preferences under a fixed
 * key, and fills the detail layout with its header photo, title, body, business name and logo,
 * formatted date and a link button. The business name and URL are kept in fields so the button's
 * click listener can hand them to WebWrapper later. A parse failure, or a missing title or
 * description, leaves the remaining views as inflated.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SfxHelper;

import org.json.JSONObject;

/**
 * Fragment that displays the currently selected blog post
 */
public class BlogDetailFragment extends BaseFragment
{
	/**
	 * Taken from "url" or, failing that, "official_url"; it stays null when neither key exists,
	 * which hides the link button.
	 */
	private String	mURL;
	/**
	 * Passed to WebWrapper together with the URL; it falls back to "website" when the post has no
	 * biz_name.
	 */
	private String	mBusinessName;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.blog_detail_fragment, container, false);

		// Installs the layout's own toolbar as the host's action bar, so the host must be an
		// AppCompatActivity or this cast throws.
		Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ImageView imageView = (ImageView) v.findViewById(R.id.blogImageView);
		TextView titleView = (TextView) v.findViewById(R.id.blogTitleTextView);
		TextView dateView = (TextView) v.findViewById(R.id.blogPostDate);
		ImageView businessImageView = (ImageView) v.findViewById(R.id.list_item_user_profile);
		TextView businessNameView = (TextView) v.findViewById(R.id.blogBusinessNameTextView);
		TextView contentView = (TextView) v.findViewById(R.id.blogContentTextView);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		// The preference holds the whole post as a JSON object, not a slug; it is null when
		// nothing was stored, and then every view keeps its inflated content.
		String blogSlug = prefs.getString("solomo.BlogDetailActivity.BLOG_SLUG", null);

		if (blogSlug != null)
		{
			try
			{
				final JSONObject jsonBlog = new JSONObject(blogSlug);

				// The photo is loaded only when the key is present and non-empty; otherwise the
				// image view keeps its layout default.
				if (jsonBlog.has("photo"))
				{
					String photo = jsonBlog.getString("photo");
					if (photo != null && photo.length() > 0)
					{
						ImageLoader.getInstance().displayImage(photo, imageView);
					}
				}

				// getString throws when title or long_description is missing, and the outer catch
				// then skips the business name, date and link button entirely.
				titleView.setText(jsonBlog.getString("title"));
				contentView.setText(jsonBlog.getString("long_description"));

				mBusinessName = "website";
				if (jsonBlog.has("biz_name"))
				{
					mBusinessName = jsonBlog.getString("biz_name");
					businessNameView.setText(mBusinessName);
				}
				else
				{
					businessNameView.setText("");
				}

				if (jsonBlog.has("biz_photo"))
				{
					String bizPhoto = jsonBlog.getString("biz_photo");
					if (bizPhoto != null && bizPhoto.length() > 0)
					{
						ImageLoader.getInstance().displayImage(bizPhoto, businessImageView);
					}
				}

				SharedDateFormatter sharedDateFormatter = new SharedDateFormatter(getActivity());

				// Date errors are caught here on their own so the link button below is still set
				// up when formatting fails.
				try
				{
					String textDate = "";

					// "date" wins over "created_at"; when neither is present the date view is
					// cleared.
					if (jsonBlog.has("date"))
					{
						textDate = jsonBlog.getString("date");
					}
					else if (jsonBlog.has("created_at"))
					{
						textDate = jsonBlog.getString("created_at");
					}

					if (textDate.length() > 0)
					{
						String transmogrifiedTimeStamp = sharedDateFormatter.wrangleServerTime(textDate);
						dateView.setText(transmogrifiedTimeStamp);
					}
					else
					{
						dateView.setText("");
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				if (jsonBlog.has("url"))
				{
					mURL = jsonBlog.getString("url");
				}
				else if (jsonBlog.has("official_url"))
				{
					mURL = jsonBlog.getString("official_url");
				}

				Button buttonUrl = (Button) v.findViewById(R.id.blogUrl);

				// The literal "null" is also treated as empty, because org.json's getString turns
				// a JSON null value into that text.
				if (mURL == null || mURL.length() == 0 || mURL.equals("null"))
				{
					buttonUrl.setVisibility(View.GONE);
				}
				else
				{
					buttonUrl.setVisibility(View.VISIBLE);
					buttonUrl.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							SfxHelper.playButtonClick();
							WebWrapper webWrapper = new WebWrapper();
							webWrapper.viewUrl(getActivity(), mURL, mBusinessName);
						}
					});
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		safeShowUpAsHome();
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Lets this fragment take part in the host's options menu.
		setHasOptionsMenu(true);
	}
}
