/*
 * onCreate sets the shared container layout, can store the device's last known position in
 * preferences, and adds the subclass's fragment only when none was restored. mVisibleFlag records
 * whether the screen is in the foreground. A photo goes through takePhoto, then a camera or
 * library chooser, then onActivityResult, which turns the result into a local JPEG under
 * files/photos and opens the upload preview dialog. mPhotoPath carries the camera's target file
 * across that round trip and is saved with the instance state, so a recreated activity still finds
 * it.
 */
package com.wellano.android.solomo.app.Activities;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.wellano.android.solomo.app.Events.EventChatRoutingResponseReceived;
import com.wellano.android.solomo.app.PhotoTakerInterface;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiConstant;
import com.wellano.android.solomo.app.WatchdogService;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Base of the app's screens: hosts the fragment that createFragment() returns (none when it
 * returns null) in R.id.fragmentContainer, is registered on the EventBus while started, and takes
 * photos for its fragments (camera or library, then the upload preview that starts
 * PhotoRequestService).
 */
public abstract class SingleFragmentActivity extends AppCompatActivity implements PhotoTakerInterface {
    private static final String TAG = "SingleFragmentActivity";

    /**
     * Request codes that send camera and library results to separate branches of onActivityResult.
     */
    private static final int REQUEST_PHOTO_CAMERA = 7001;
    private static final int REQUEST_PHOTO_LIBRARY = 7002;
    /**
     * Bundle key that keeps mPhotoPath across recreation while the camera app is in front.
     */
    private static final String KEY_PHOTO_PATH = "SingleFragmentActivity.photo_path";

    /**
     * Upload types that subclasses set in mUploadType, mapped to the backend's input_type in
     * getPhotoInputType(); any other value uploads a plain photo.
     */
    private static final int UPLOAD_TYPE_BUSINESS = 2;
    private static final int UPLOAD_TYPE_PROFILE = 5;
    private static final int UPLOAD_TYPE_EXPERIENCE = 7;

    /**
     * Business (or experience) that uploaded photos belong to; null for none.
     */
    protected String mBusinessId;
    /**
     * Only read here, by isUploadingPhoto; subclasses set and clear it.
     */
    protected boolean mPhotoUploadingFlag;
    /**
     * Read by getPhotoInputType; it is 0 by default, which uploads a plain photo.
     */
    protected int mUploadType;
    /**
     * Set before super.onCreate to have onCreate store the device's last known position.
     */
    protected boolean mLocationEnabledFlag;
    /**
     * True between onResume and onPause.
     */
    protected boolean mVisibleFlag;

    /**
     * Absolute path of the file the camera was told to write. startCamera sets it, and the camera
     * branch of onActivityResult takes it and clears it. It is null when the camera got no output
     * URI.
     */
    private String mPhotoPath;

    /**
     * Returning null leaves the container empty, for screens that set up their own layout.
     */
    protected abstract Fragment createFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        // Restores the camera target path, because the process may be recreated while the camera
        // app is open.
        if (savedInstanceState != null) {
            mPhotoPath = savedInstanceState.getString(KEY_PHOTO_PATH);
        }

        // Read once here, so a subclass must set the flag before it calls super.onCreate.
        if (mLocationEnabledFlag) {
            storeLastKnownLocation();
        }

        // A restored fragment is kept; createFragment runs only when the container is empty.
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);
        if (fragment == null) {
            fragment = createFragment();
            if (fragment != null) {
                fm.beginTransaction()
                        .add(R.id.fragmentContainer, fragment)
                        .commit();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // EventBus throws when the same subscriber registers twice. This class declares
        // onEventMainThread, so every subclass has at least one event method to register.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVisibleFlag = true;
    }

    @Override
    protected void onPause() {
        mVisibleFlag = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Pairs with the register call in onStart, so events arrive only while the activity is
        // started.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_PHOTO_PATH, mPhotoPath);
    }

    /**
     * A chat routing request was answered. Subclasses override this; here it is only logged.
     */
    public void onEventMainThread(EventChatRoutingResponseReceived event) {
        Log.i(TAG, "chat routing response " + event.mChatRoutingRequestId);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the connectivity service nothing can be checked, so the device counts as
        // offline.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * True when the user chose a search location (stored by the search screens) instead of the
     * current position.
     */
    public boolean isCustomLocationSet() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Both coordinates must be stored; one alone does not count as a custom location.
        return prefs.getString("solomo.app.selected_latitude", null) != null
                && prefs.getString("solomo.app.selected_longitude", null) != null;
    }

    /**
     * Asks a signed-out user to sign in or sign up with a phone number.
     */
    public void showLoginDialog() {
        // Offers three buttons: sign in and sign up each open LoginActivity in that mode, and the
        // third closes the dialog without doing anything.
        new AlertDialog.Builder(this, R.style.MiDialog)
                .setTitle(R.string.start_login_required_title)
                .setMessage(R.string.start_login_required_message)
                .setPositiveButton(R.string.start_sign_in, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startLogin(LoginActivity.LOGIN);
                    }
                })
                .setNeutralButton(R.string.start_sign_up, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startLogin(LoginActivity.SIGNUP);
                    }
                })
                .setNegativeButton(R.string.start_not_now, null)
                .create()
                .show();
    }

    private void startLogin(int mode) {
        Intent i = new Intent(this, LoginActivity.class);
        // LoginActivity reads the mode from the "LOGIN" extra. Request code 0 matches neither
        // branch of onActivityResult here.
        i.putExtra("LOGIN", mode);
        startActivityForResult(i, 0);
    }

    /**
     * Shows the sign-in prompt in the content frame of the given fragment manager.
     */
    public void showLoginFragment(FragmentManager fragmentManager) {
        Fragment fragment = new RequireSignInFragment();
        // replace, not add, so calling this again still leaves a single prompt. The tag is the
        // fragment's class name, and the current layout must contain R.id.content_frame.
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment, fragment.getClass().getName())
                .commit();
    }

    /**
     * Stores the newest last known position of the enabled providers as the current position.
     */
    private void storeLastKnownLocation() {
        boolean fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Needs at least one location permission and the service; otherwise nothing is written and
        // any earlier position stays.
        if ((!fine && !coarse) || lm == null) {
            return;
        }
        try {
            Location best = null;
            // Checks only enabled providers and keeps the cached fix with the latest timestamp.
            // For example, a fix taken 10 minutes ago beats one taken an hour ago, whichever
            // provider gave it.
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            if (best != null) {
                // Stored as strings under the current_latitude and current_longitude keys, which
                // uploadPhoto reads back as the photo's position.
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString("solomo.app.current_latitude", String.valueOf(best.getLatitude()))
                        .putString("solomo.app.current_longitude", String.valueOf(best.getLongitude()))
                        .apply();
            }
        } catch (SecurityException e) {
            // Reached when a permission is revoked between the check and the call; nothing is
            // stored then.
            e.printStackTrace();
        }
    }

    //----------------------------------------------------------------------------------------
    // PhotoTakerInterface
    //----------------------------------------------------------------------------------------

    @Override
    public boolean isUploadingPhoto() {
        return mPhotoUploadingFlag;
    }

    /**
     * Lets the user pick the camera or the photo library; the result goes to the upload preview.
     */
    @Override
    public void takePhoto() {
        // A stored user id marks a signed-in user; without one, the login prompt is shown instead
        // of the source chooser.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("id", null) == null) {
            showLoginDialog();
            return;
        }
        CharSequence[] sources = {getString(R.string.start_photo_camera), getString(R.string.start_photo_library)};
        new AlertDialog.Builder(this, R.style.MiDialog)
                .setTitle(R.string.start_photo_source_title)
                .setItems(sources, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is the camera and item 1 the library, in the order of the sources
                        // array.
                        if (which == 0) {
                            startCamera();
                        } else {
                            startLibrary();
                        }
                    }
                })
                .create()
                .show();
    }

    private File newPhotoFile() {
        // Photos go to app-private storage under files/photos; mkdirs does nothing when the folder
        // already exists, and the current millisecond time names each file.
        File dir = new File(getFilesDir(), "photos");
        dir.mkdirs();
        return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    private void startCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = newPhotoFile();
        try {
            // FileProvider throws IllegalArgumentException when no provider with this authority
            // covers the file; the catch below then leaves the camera without an output target.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Lets the camera app write to the app-private file through the content URI.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mPhotoPath = photoFile.getAbsolutePath();
        } catch (IllegalArgumentException e) {
            // No file provider: the camera returns only its small bitmap in the result.
            mPhotoPath = null;
        }
        try {
            startActivityForResult(intent, REQUEST_PHOTO_CAMERA);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.start_photo_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    private void startLibrary() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            startActivityForResult(intent, REQUEST_PHOTO_LIBRARY);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.start_photo_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PHOTO_CAMERA) {
            // The path is read and cleared first, so a cancelled or failed capture leaves no stale
            // target for the next capture.
            String path = mPhotoPath;
            mPhotoPath = null;
            if (resultCode != RESULT_OK) {
                return;
            }
            // A missing or empty file means the camera did not write to EXTRA_OUTPUT. The small
            // bitmap in the "data" extra, if there is one, is then saved as a JPEG instead.
            if (path == null || new File(path).length() == 0) {
                path = null;
                if (data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                    path = saveBitmap((Bitmap) data.getExtras().get("data"));
                }
            }
            if (path != null) {
                uploadPhoto(path, SolomoApiConstant.PHOTO_FRESH_CAMERA_VALUE);
            }
        } else if (requestCode == REQUEST_PHOTO_LIBRARY) {
            // The picked content URI is copied to a local file, because the upload preview takes a
            // file path.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                String path = copyToLocalFile(data.getData());
                if (path != null) {
                    uploadPhoto(path, SolomoApiConstant.PHOTO_FROM_LIBRARY_VALUE);
                }
            }
        }
    }

    private String saveBitmap(Bitmap bitmap) {
        File file = newPhotoFile();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // Saves as JPEG at quality 90. The stream is closed in every case, and any failure
                // returns null, so no upload starts.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private String copyToLocalFile(Uri uri) {
        File file = newPhotoFile();
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            // A null stream means nothing can be read, so no upload starts.
            if (in == null) {
                return null;
            }
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Copies 8 KB at a time until read signals the end of the stream.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private String getPhotoInputType() {
        // For example, mUploadType 5 sends PHOTO_TYPE_PROFILE, while 0 or any other value not
        // listed falls to PHOTO_TYPE_PLAIN.
        switch (mUploadType) {
            case UPLOAD_TYPE_BUSINESS:
                return SolomoApiConstant.PHOTO_TYPE_BIZ;
            case UPLOAD_TYPE_PROFILE:
                return SolomoApiConstant.PHOTO_TYPE_PROFILE;
            case UPLOAD_TYPE_EXPERIENCE:
                return SolomoApiConstant.PHOTO_TYPE_EXPERIENCE;
            default:
                return SolomoApiConstant.PHOTO_TYPE_PLAIN;
        }
    }

    /**
     * Opens the upload preview for the local file; its OK button starts PhotoRequestService.
     */
    protected void uploadPhoto(String localFilename, int fromLibraryFlag) {
        // The photo-upload watchdog (started once; later starts do nothing) resends the uploads
        // that an earlier attempt left queued.
        startService(new Intent(this, WatchdogService.class));

        // The preview gets the signed-in user's id and token and the last stored position; each of
        // these is null when preferences lack it.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String userId = prefs.getString("id", null);
        String token = prefs.getString("remember_token", null);
        String latitude = prefs.getString("solomo.app.current_latitude", null);
        String longitude = prefs.getString("solomo.app.current_longitude", null);
        int rotation = getWindowManager().getDefaultDisplay().getRotation();

        PhotoPreviewUploadDialogFragment df = new PhotoPreviewUploadDialogFragment();
        // Each upload gets a fresh random UUID as its identifier, along with the business id and
        // the input type chosen from mUploadType.
        df.setupPhotoUpload(UUID.randomUUID().toString(), userId, token, localFilename, latitude, longitude,
                rotation, 0, mBusinessId, getPhotoInputType(), fromLibraryFlag);
        // Shown on the support fragment manager under the tag "photoupload".
        df.show(getSupportFragmentManager(), "photoupload");
    }

    /**
     * Holds a dialog made elsewhere (Google Play services errors) so that it is shown as a
     * fragment.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        /**
         * Set only through setDialog, so it is lost when the system recreates the fragment.
         */
        private Dialog mDialog;

        /**
         * The framework needs a no-argument constructor to recreate the fragment.
         */
        public ErrorDialogFragment() {
            super();
            mDialog = null;
        }

        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (mDialog == null) {
                // The dialog is not kept across recreation: there is nothing to show.
                setShowsDialog(false);
                // With showsDialog off, the null returned by onCreateDialog is never shown.
                // Allowing state loss lets the dismissal go through even after the state has been
                // saved.
                dismissAllowingStateLoss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Returns the dialog passed to setDialog, so setDialog must be called before show.
            return mDialog;
        }
    }
}
