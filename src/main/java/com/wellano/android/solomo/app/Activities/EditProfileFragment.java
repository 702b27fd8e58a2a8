/*
 * Shows an editable profile form, filled from the default shared preferences, and sends the edited
 * values to UserAccountService to be saved. onCreate registers with EventBus and binds a
 * CallbackEditProfileImpl presenter to this fragment as its ProfileView, and onDestroy
 * unregisters. The Done action on the name, bio and phone fields and the save button all go
 * through areWeReady and then submitSettings. submitSettings checks the phone, posts
 * EventUpdateProfileStarted and then starts the update. Tapping the profile image hands off to the
 * host activity's PhotoTakerInterface, and the EventBus handlers redraw that image after an upload
 * and set the ready flag when user details arrive.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.CallbackEditProfile;
import com.wellano.android.solomo.app.Events.EventGetUserDetailsFinished;
import com.wellano.android.solomo.app.Events.EventPhotoUploadFinished;
import com.wellano.android.solomo.app.Events.EventUpdateProfileStarted;
import com.wellano.android.solomo.app.PhotoTakerInterface;
import com.wellano.android.solomo.app.ProfileView;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SolomoApi.CallbackEditProfileImpl;
import com.wellano.android.solomo.app.UserAccountService;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class EditProfileFragment extends BaseFragment implements ProfileView {

    /**
     * Static, so it holds the context from whichever instance ran onCreate last; ShowToast uses it
     * to build its toast.
     */
    private static Context mContext;
    /**
     * Gates every submit through areWeReady; it starts true, and onEventMainThread sets it true
     * again when user details load successfully.
     */
    private boolean mReadyFlag = true;
    private ImageView mProfileButton;
    private EditText mNameText;
    private EditText mBioText;
    private EditText mPhoneText;
    private EditText mBirthText;
    private EditText mInstagramText;
    private EditText mSnapText;
    /**
     * The host activity, cast in onAttach and cleared in onDetach, so it is null whenever the
     * fragment is detached.
     */
    PhotoTakerInterface mCallback;
    public int mUploadType;
    /**
     * Passed to UserAccountService with each update so the result of the save can be reported back
     * through it.
     */
    private CallbackEditProfile presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Registered for the whole fragment lifetime and unregistered in onDestroy, so the photo
        // and user-detail handlers run even while no update is pending.
        EventBus.getDefault().register(this);
        mContext = getContext();
        presenter = new CallbackEditProfileImpl();
        // Binding the presenter to this ProfileView lets it report messages back through
        // ShowToast.
        presenter.create(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_edit_profile, container, false);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mProfileButton = (ImageView) v.findViewById(R.id.settings_profile_button);
        Button btnSave = (Button) v.findViewById(R.id.btn_save);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Null when no photo has been stored; it is handed to displayImage unchanged.
        String profilePhoto = sharedPreferences.getString("profile_photo", null);

        ImageLoader.getInstance().displayImage(profilePhoto,mProfileButton);

        mProfileButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked because onDetach clears the callback, and a click can arrive while the
                // fragment is detached.
                if (mCallback!=null) {
                    mCallback.takePhoto();
                }
            }
        });

        mNameText = (EditText)v. findViewById(R.id.txtName);
        mNameText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mNameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed; any other action returns false so the default
                // editor handling still applies.
                boolean ok = false;
                if (actionId==EditorInfo.IME_ACTION_DONE) {
                    if (areWeReady()) {
                        // The field itself is passed so submitSettings can hide the keyboard from
                        // this field's window after a successful submit.
                        submitSettings(mNameText);
                    }
                    // True even when not ready, so the Done press is consumed either way;
                    // areWeReady has already shown the waiting toast.
                    ok = true;
                }
                return ok;
            }
        });

        mBioText = (EditText) v.findViewById(R.id.txtBio);
        mBioText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mBioText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ok = false;
                if (actionId==EditorInfo.IME_ACTION_DONE) {
                    if (areWeReady()) {
                        submitSettings(mBioText);
                    }
                    ok = true;
                }
                return ok;
            }
        });

        mPhoneText = (EditText) v.findViewById(R.id.txtPhone);
        mPhoneText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mPhoneText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ok = false;
                if (actionId==EditorInfo.IME_ACTION_DONE) {
                    if (areWeReady()) {
                        submitSettings(mPhoneText);
                    }
                    ok = true;
                }
                return ok;
            }
        });

        mBirthText = (EditText) v.findViewById(R.id.txtBirth);
        mBirthText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The birth date is chosen through a date picker on click rather than submitted on Done,
        // and the dialog writes its result back into this field.
        mBirthText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateDialog();
            }
        });

        // The Instagram and Snapchat fields have no editor listener, so Done here does not submit;
        // their values are sent with the next submit from another field or the button.
        mInstagramText = (EditText) v.findViewById(R.id.editInstagram);
        mInstagramText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        mSnapText = (EditText) v.findViewById(R.id.editSnapChat);
        mSnapText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Each stored value is read with a null default, and setText(null) leaves that field
        // empty.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String userName = prefs.getString("username", null);
        mNameText.setText(userName);

        String userBio = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("bio",null);
        mBioText.setText(userBio);

        String userPhone = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("phone",null);
        mPhoneText.setText(userPhone);

        String userBirth = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("birthdate",null);
        mBirthText.setText(userBirth);

        String userInstagram = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("instagram",null);
        mInstagramText.setText(userInstagram);

        String userSnapchat = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("snapchat",null);
        mSnapText.setText(userSnapchat);

        btnSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (areWeReady()) {
                    // Null because the button owns no keyboard window, so submitSettings skips
                    // hiding the keyboard.
                    submitSettings(null);
                }
            }
        });
        return v;
    }

    /**
     * Opens a date picker that cannot go past today and writes the chosen date into the birth
     * field as yyyy-MM-dd. It starts on today's year and month with the day set one earlier, so on
     * the 15th it opens on the 14th.
     */
    public void showDateDialog() {

        Calendar now = Calendar.getInstance();
        DatePickerDialog StartTime = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // DatePicker months are zero-based like Calendar's, so monthOfYear passes straight
                // through; the time of day kept from getInstance does not reach the date-only
                // string.
                newDate.set(year, monthOfYear, dayOfMonth);
                mBirthText.setText(getStringDate(newDate));
            }
        },now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)-1);

        StartTime.getDatePicker().setMaxDate(now.getTimeInMillis());
        StartTime.show();
    }

    private String getStringDate(Calendar time) {

        // A new formatter is built on each call; for example, 5 March 1990 becomes 1990-03-05.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return formatter.format(time.getTime());

    }

    /**
     * Returns mReadyFlag, and when it is false also logs and shows the waiting-for-settings toast.
     * Callers check it before submitSettings, which checks again, so a not-ready state is caught
     * at the caller and the toast appears once.
     */
    private boolean areWeReady(){
        boolean ok = true;
        if (!mReadyFlag) {
            Log.i("EDIT","We are not ready");
            Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.waiting_for_settings),Toast.LENGTH_LONG).show();
            ok = false;
        }
        return ok;
    }

    /**
     * Reads the stored id and remember token, trims every field and requires a phone of at least
     * 10 characters. It then posts EventUpdateProfileStarted, starts the profile update with the
     * presenter, and hides the keyboard of the field that triggered it, if one did.
     */
    private void submitSettings(View inputWindow){

        if  (!areWeReady()) {
            Log.i("EDIT","Not ready");

        }else{
            Log.i("EDIT","Im ready");
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String rememberToken = sharedPref.getString("remember_token",null);
            // Either value is null when it is not stored in preferences; both are passed on to the
            // service as they are.
            String userId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("id", null);

            String username = mNameText.getText().toString().trim();
            String bio = mBioText.getText().toString().trim();
            String phone = mPhoneText.getText().toString().trim();
            String birth = mBirthText.getText().toString().trim();
            String instagram = mInstagramText.getText().toString().trim();
            String snapchat = mSnapText.getText().toString().trim();

            if (username.isEmpty()){
                username = "";
            }

            if (bio.isEmpty()){
                bio = "";
            }

            if (phone.isEmpty()){
                phone = "";
            }

            // Length counts every character left after trimming, including inner spaces or dashes:
            // "555123456" (9 characters) and an empty phone are both rejected with a toast, and
            // nothing is sent. Birth, Instagram and Snapchat are not checked.
            if (phone.length()<10) {
                Toast.makeText(getActivity(),getString(R.string.error_inputting_profile_phone),Toast.LENGTH_LONG).show();
            }else
            {

                EventUpdateProfileStarted eventToActivity = new EventUpdateProfileStarted();
                // Posted before the service starts so any subscriber learns that a save has begun.
                EventBus.getDefault().post(eventToActivity);
                UserAccountService.startActionUpdateProfile(
                        getActivity(),
                        userId,
                        rememberToken,
                        username,
                        bio,
                        phone,
                        birth,
                        instagram,
                        snapchat,
                        presenter);

                // Only a submit from a text field supplies a window token; the save button passes
                // null.
                if (inputWindow!=null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputWindow.getWindowToken(), 0);
                }
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the host activity outright; every other item goes to the superclass.
        boolean ok = false;
        switch (item.getItemId()) {

            case android.R.id.home: {
                getActivity().finish();
                ok = true;
                break;
            }
            default:
                ok = super.onOptionsItemSelected(item);
                break;
        }
        return ok;
    }


    /**
     * Only a successful fetch sets the flag; a failed one leaves it unchanged.
     */
    public void onEventMainThread(EventGetUserDetailsFinished event){
        if (event.mFlagOK) {
            mReadyFlag = true;
        }
    }

    /**
     * No upload type is checked here, so any successful EventPhotoUploadFinished that carries a
     * link redraws the profile image; success without a link does nothing, and failure shows a
     * toast.
     */
    public void onEventMainThread(EventPhotoUploadFinished eventPhotoUploadFinished){

        if (eventPhotoUploadFinished.mFlagOK) {
            if (eventPhotoUploadFinished.mPhotoLink!=null) {
                ImageLoader.getInstance().displayImage(eventPhotoUploadFinished.mPhotoLink,mProfileButton);
            }
        } else {
            Toast.makeText(getActivity(),getActivity().getString(R.string.PhotoUploadFail),Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement PhotoTakerInterface fails at attach time with a
            // message naming the activity, instead of failing later on a photo tap.
            mCallback = (PhotoTakerInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement PhotoTakerInterface" );
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so no event is delivered to a fragment that is being
        // torn down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    /**
     * msg is a string resource id. The toast is posted to the UI thread, so the presenter may call
     * this from another thread, and it is skipped when no activity is attached.
     */
    @Override
    public void ShowToast(final int msg) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(
                    new Runnable() {
                        public void run() {
                            Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                        }
                    }
            );
        }
    }

}
