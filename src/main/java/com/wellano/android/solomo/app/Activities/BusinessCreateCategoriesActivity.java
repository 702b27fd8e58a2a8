/*
 * Hosts the category picker for business creation, handing the category list from the launching
 * intent to the fragment as its arguments. The list is read before super.onCreate, so it is
 * already set if createFragment runs during the base class's creation.
 */
package com.wellano.android.solomo.app.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;

import com.wellano.android.solomo.app.R;

import java.util.ArrayList;

/**
 * Activity that hosts the business categories fragment.
 */
public class BusinessCreateCategoriesActivity extends SingleFragmentActivity
{
	private ArrayList<String>	mCategories;

	@Override
	protected Fragment createFragment()
	{
		Bundle args = new Bundle();
		args.putSerializable(BusinessCreateCategoriesFragment.EXTRA_CATS, mCategories);
		BusinessCreateCategoriesFragment fragment = new BusinessCreateCategoriesFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Null when the intent lacks the extra; the fragment then receives null under EXTRA_CATS.
		mCategories = getIntent().getStringArrayListExtra(BusinessCreateCategoriesFragment.EXTRA_CATS);
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.plain_actionbar_with_progressbar, menu);
		return true;
	}
}
