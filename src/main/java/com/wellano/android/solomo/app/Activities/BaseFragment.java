/*
 * Shared base for the app's fragments. It shifts dates between server time and local time, opens a
 * business detail screen from the local table or from the server, and shows the up caret. It also
 * draws count badges on buttons and routes the home button back to PrimaryActivity, clearing the
 * activities above it.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.readystatesoftware.viewbadger.BadgeView;
import com.wellano.android.solomo.app.Database.SolomoBusinessTableAdapter;

import java.util.Date;
import java.util.TimeZone;

public class BaseFragment extends Fragment {

    /**
     * Shifts by the zone's raw offset plus its DST savings when the date falls in daylight time,
     * so in UTC-6 without DST, 18:00 UTC becomes 12:00. The passed Date is changed in place and
     * also returned.
     */
    public Date convertDateServerToLocal(Date inputDate)
    {
        // server dates are UTC; shift them to local time
        int offset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(inputDate)) {
            offset += TimeZone.getDefault().getDSTSavings();
        }
        inputDate.setTime( inputDate.getTime() + offset );
        return inputDate;
    }

    /**
     * Reverse of convertDateServerToLocal: it subtracts the same offset and also changes its
     * argument in place.
     */
    public Date convertDateLocalToServer(Date inputDate)
    {
        // local dates are shifted back to UTC for the server
        int offset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(inputDate)) {
            offset += TimeZone.getDefault().getDSTSavings();
        }
        inputDate.setTime( inputDate.getTime() - offset );
        return inputDate;
    }

    /**
     * Returns only the negated raw offset in milliseconds, with no DST adjustment, for example
     * 21600000 for UTC-6.
     */
    public int convertDateLocalToServerOffset()
    {
        return -TimeZone.getDefault().getRawOffset();
    }

    /**
     * inputBusinessId must be numeric, since Integer.parseInt throws otherwise. When a local row
     * exists, the detail screen opens and the host activity finishes; the cursor is closed either
     * way.
     */
    public void setupBusinessDrillDown(String inputBusinessId)
    {
        boolean flagFoundBusiness = false;

        // check to see if this business is already stored locally
        SolomoBusinessTableAdapter sbta = new SolomoBusinessTableAdapter(getActivity().getApplicationContext());
        SolomoBusinessTableAdapter.BusinessCursor businessCursor = sbta.queryBusiness(Integer.parseInt(inputBusinessId));
        if (businessCursor != null)
        {
            if (businessCursor.getCount() > 0)
            {
                flagFoundBusiness = true;

                Intent i = new Intent(getActivity(), BusinessDetailActivity.class);
                i.putExtra("com.wellano.android.solomo.BUSINESS_ID", inputBusinessId);
                startActivityForResult(i, 0);

                getActivity().finish();
            }
            businessCursor.close();
        }

        if (!flagFoundBusiness)
        {
            // not stored locally, so fetch it from the server
            FragmentUtility fu = new FragmentUtility();
            fu.getBusinessDetails(getActivity(), inputBusinessId);
        }
    }

    /*
       shows the up caret in the actionbar
    */
    protected void safeShowUpAsHome()
    {
        // The cast requires an AppCompatActivity host, and a fragment with no activity does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getActivity() != null)
        {
            AppCompatActivity myActivity = (AppCompatActivity)getActivity();
            if (myActivity.getSupportActionBar() != null)
            {
                myActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * The badge is kept in the button's tag, so it is created once and then reused. A positive
     * total shows it at the top right, and zero or less hides an existing one. Returns true only
     * when a badge was shown or hidden, and false for a null button or when there is nothing to
     * hide.
     */
    protected boolean setBadgeForButton(int newTotal, View inputButton, int badgePosition) {

        boolean result = false;
        if (inputButton != null)
        {
            BadgeView badgeView = (BadgeView)inputButton.getTag();

            if (newTotal > 0)
            {
                if (badgeView == null)
                {
                    badgeView = new BadgeView(getActivity(), inputButton);
                    inputButton.setTag(badgeView);
                }

                badgeView.setText(String.valueOf(newTotal));
                badgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
                badgeView.show();

                result = true;
            }
            else
            {
                if (badgeView != null)
                {
                    badgeView.setText("");
                    badgeView.hide(true);

                    result = true;
                }
            }


        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent i = new Intent(getActivity(), PrimaryActivity.class);
                // CLEAR_TOP brings an existing PrimaryActivity forward and finishes the activities
                // above it, instead of stacking a new copy.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(i, 0);
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
