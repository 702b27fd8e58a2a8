/*
 * Empty fragment that takes all of its behaviour from BaseFragment.
 */
package com.wellano.android.solomo.app.Activities;

public class DeveloperDashboardFragment extends BaseFragment
{


}
