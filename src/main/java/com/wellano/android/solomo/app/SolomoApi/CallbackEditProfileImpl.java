package com.wellano.android.solomo.app.SolomoApi;

import com.wellano.android.solomo.app.CallbackEditProfile;
import com.wellano.android.solomo.app.ProfileView;
import com.wellano.android.solomo.app.R;

/**
 * The edit-profile screen's presenter: UserAccountService calls onComplete, on its worker thread,
 * once the profile update has been sent and its event posted, and the screen shows a toast.
 */
public class CallbackEditProfileImpl implements CallbackEditProfile {

    private ProfileView mProfileView;

    @Override
    public void create(ProfileView profileView) {
        mProfileView = profileView;
    }

    @Override
    public void onComplete() {
        // This does nothing until create() has supplied a view. It runs on the service's worker
        // thread, not the main thread.
        if (mProfileView != null) {
            mProfileView.ShowToast(R.string.profile_update_sent);
        }
    }
}
