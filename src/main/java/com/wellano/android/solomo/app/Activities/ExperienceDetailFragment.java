/*
 * Loads and shows one experience. onCreate asks BusinessIntentService for it by id, or else by
 * slug, and EventBus delivers the result to a main-thread handler, which stores mExperience and
 * fills the header, the photo pager and the detail list through setExperience. The list's
 * ExperienceDetailAdapter calls back here for likes, the blog link and row clicks. Likes, card
 * lookup and the concierge chat start further service actions, whose results come back as more
 * events. The card and like handlers read mExperience, so they rely on the details having arrived
 * first.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.wellano.android.solomo.app.Adapters.ExperienceDetailAdapter;
import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.CustomHeightViewPager;
import com.wellano.android.solomo.app.Events.EventExperienceBlogFinished;
import com.wellano.android.solomo.app.Events.EventExperienceDetailsFinished;
import com.wellano.android.solomo.app.Events.EventLikeFinished;
import com.wellano.android.solomo.app.Events.EventMultiChatInitiateFinished;
import com.wellano.android.solomo.app.Events.EventUserCardsRetrievedFinished;
import com.wellano.android.solomo.app.Models.ModelCard;
import com.wellano.android.solomo.app.Models.ModelExperience;
import com.wellano.android.solomo.app.Models.ModelReview;
import com.wellano.android.solomo.app.PhotoTakerInterface;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBaseRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiConstant;
import com.wellano.android.solomo.app.VerticalSpaceItemDecoration;
import com.viewpagerindicator.CirclePageIndicator;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Implements the adapter's listener so that list rows forward likes, blog taps and clicks to this
 * fragment.
 */
public class ExperienceDetailFragment extends BaseFragment
        implements ExperienceDetailAdapter.OnItemClickListener {

    /**
     * Null until a successful EventExperienceDetailsFinished, and replaced on each successful one;
     * the button, like and list handlers below read it.
     */
    private ModelExperience mExperience;

    private PhotoTakerInterface mCallback;

    private TextView nameTextView;

    private TextView subTitleTextView;

    private TextView likesTextView;

    private TextView descriptionTextView;

    private TextView priceTextView;

    private CustomHeightViewPager pager;

    private CirclePageIndicator indicator;

    private CoordinatorLayout coordinatorLayout;

    private LinearLayout buyLayout;

    private LinearLayout likeLayout;

    /**
     * Built anew by each setExperience call and null before the first, which is why the blog
     * handler checks it.
     */
    private ExperienceDetailAdapter adapter;
    /**
     * Set through setExperienceId before onCreate; when the load went by slug, the details handler
     * fills it from the loaded model.
     */
    private String experienceId;
    private String experienceSlug;
    private RecyclerView recyclerView;
    /**
     * Not cancelable by the user; the card handler dismisses it whatever the result.
     */
    private ProgressDialog loadingDialog;
    /**
     * Shown by the concierge button and dismissed when any chat-initiation result arrives.
     */
    private ProgressDialog consejeroDialog;

    /**
     * A failed load is ignored, so the views stay as inflated, with the buy layout hidden.
     */
    public void onEventMainThread(EventExperienceDetailsFinished event) {
        if (event.mFlagOk) {
            mExperience = event.mExperience;

            if (experienceId == null)
                experienceId = String.valueOf(mExperience.getId());

            Answers.getInstance().logContentView(new ContentViewEvent()
                    .putContentName(mExperience.getName())
                    .putContentType("Experiencia")
                    .putContentId(String.valueOf(mExperience.getId())));

            // The views are filled before the snackbar appears over the coordinator layout.
            setExperience();

            int min = 10, max = 30;
            Random rand = new Random();

            // nextInt(21) returns 0 to 20, and adding 10 gives 10 to 30 inclusive; a draw of 7
            // shows "Hay 17 personas…".
            int num = rand.nextInt((max - min) + 1) + min;
            Snackbar snackbar = Snackbar
                    .make(coordinatorLayout, "Hay " + num + " personas viendo la experiencia. ¡Resérvala ya!", Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }

    /**
     * Answers the blog request started in setExperience; the adapter shows the entry once it
     * exists.
     */
    public void onEventMainThread(EventExperienceBlogFinished event) {
        if (event.mFlagOk) {
            if (adapter != null) adapter.setBlogEntry(event.mBlog);
        }
    }

    /**
     * A failed lookup and a null card list both lead to the add-card prompt. An empty, non-null
     * list runs the loop zero times, so no dialog appears.
     */
    public void onEventMainThread(EventUserCardsRetrievedFinished event) {

        if (loadingDialog.isShowing()) loadingDialog.dismiss();

        if (event.mFlagOK) {

            // "Agregar tarjeta" opens SubmitCardActivity, and "Cancelar" just closes the dialog.
            if (event.mCards == null) {
                new AlertDialog.Builder(getActivity(), R.style.MiDialog)
                        .setMessage("Debes agregar una tarjeta para poder continuar")
                        .setPositiveButton("Agregar tarjeta", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(getActivity(), SubmitCardActivity.class);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton("Cancelar", null)
                        .create()
                        .show();


            } else {
                // Only the first card in the list is stored in the three preference keys, and a
                // single availability dialog is shown.
                for (ModelCard card : event.mCards) {

                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putString("user_card_token", card.getId())
                            .putString("user_card_brand", card.getBrand())
                            .putString("user_card_last", card.getLast4())
                            .apply();


                    // The availability dialog gets the experience's guest count, the same call as
                    // the reservation button's.
                    AvailabilityDialog dialog = AvailabilityDialog.newInstance(mExperience.getGuests());
                    dialog.show(getActivity().getSupportFragmentManager(), "group");
                    break;

                }
            }
        } else {
            new AlertDialog.Builder(getActivity(), R.style.MiDialog)
                    .setMessage("Debes agregar una tarjeta para poder continuar")
                    .setPositiveButton("Agregar tarjeta", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(getActivity(), SubmitCardActivity.class);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("Cancelar", null)
                    .create()
                    .show();
        }
    }

    /**
     * Toggles the local like state to match the request sent by onLiked, so no reload is needed:
     * status 0 becomes 1 with one more like (4 becomes 5), and status 1 becomes 0 with one fewer.
     */
    public void onEventMainThread(EventLikeFinished event) {
        if (event.mFlagOK) {
            ModelReview review = mExperience.getReview();
            if (review.getStatus() == 0){
                review.setStatus(1);
                review.setmLikes(review.getmLikes() + 1);
            } else {
                review.setStatus(0);
                review.setmLikes(review.getmLikes() - 1);
            }
            // The review row is at 8, or at 9 below the blog row, as onListItemClick and the
            // adapter's layout place it.
            adapter.notifyItemChanged(mExperience.getBlog() != null ? 9 : 8);
        }
    }

    /**
     * Chat results can belong to other businesses; only the concierge one is acted on, and only
     * when both the channel id and the channel name came back.
     */
    public void onEventMainThread(EventMultiChatInitiateFinished eventMultiChatInitiateFinished) {
        if (consejeroDialog.isShowing()) consejeroDialog.dismiss();

        if (eventMultiChatInitiateFinished.mBusinessId.equals(SolomoApiConstant.CONCIERGE_BUSINESS_ID)) {
            if (eventMultiChatInitiateFinished.mFlagOK) {
                if (eventMultiChatInitiateFinished.mChannelName != null && eventMultiChatInitiateFinished.mChannelId != null) {
                    Intent i = new Intent(getActivity(), PrototypeChatActivity.class);
                    i.putExtra("PrototypeChatActivity.channel", eventMultiChatInitiateFinished.mChannelId);
                    i.putExtra("PrototypeChatActivity.channel_name", eventMultiChatInitiateFinished.mChannelName);
                    startActivityForResult(i, 0);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration happens here and unregistration in onDestroy, so the fragment receives
        // events for its whole lifetime, not just while its view exists.
        setHasOptionsMenu(true);
        EventBus.getDefault().register(this);

        loadingDialog = new ProgressDialog(getActivity(), R.style.MiDialog);
        loadingDialog.setMessage("Espere un momento");
        loadingDialog.setCancelable(false);

        consejeroDialog = new ProgressDialog(getActivity());
        consejeroDialog.setMessage(getString(R.string.dialog_consejero));

        // The id takes precedence over the slug; with neither set, nothing is requested and the
        // screen stays unfilled.
        if (experienceId != null) {
            BusinessIntentService.startActionGetExperienceDetails(getActivity(), experienceId);
        } else if (experienceSlug != null) {
            BusinessIntentService.startActionGetExperienceDetailsSlug(getActivity(), experienceSlug);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.experience_detail_fragment, container, false);

        // The toolbar becomes the host's action bar with an Up arrow; onOptionsItemSelected
        // handles Up by finishing the activity. The casts require an AppCompatActivity host.
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        coordinatorLayout = (CoordinatorLayout) v.findViewById(R.id.main_content);
        buyLayout = (LinearLayout) v.findViewById(R.id.layout_buy);
        nameTextView = (TextView) v.findViewById(R.id.experienceNameTextView);
        likeLayout = (LinearLayout) v.findViewById(R.id.layout_likes);
        likesTextView = (TextView) v.findViewById(R.id.text_likes);
        subTitleTextView = (TextView) v.findViewById(R.id.experienceSubTitleTextView);
        descriptionTextView = (TextView) v.findViewById(R.id.experienceDescriptionTextView);
        priceTextView = (TextView) v.findViewById(R.id.experiencePriceTextView);
        pager = (CustomHeightViewPager) v.findViewById(R.id.pager);
        indicator = (CirclePageIndicator) v.findViewById(R.id.indicator);

        // Hidden until setExperience shows it for any type other than "general".
        buyLayout.setVisibility(View.GONE);

        v.findViewById(R.id.fab_consejero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A stored user id counts as being logged in. Without one, the host, cast to
                // SingleFragmentActivity, shows its login dialog instead of requesting the
                // concierge.
                String userId = PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getString("id", null);


                SingleFragmentActivity sfa = (SingleFragmentActivity) getActivity();
                if (userId != null) {


                    if (!consejeroDialog.isShowing()) consejeroDialog.show();
                    FragmentUtility fu = new FragmentUtility();
                    fu.requestConcierge(getActivity());


                } else {
                    sfa.showLoginDialog();
                }
            }
        });

        Resources resources = getResources();

        // Converts 2dp of vertical spacing and 16dp of side margin to pixels; at a density of 3
        // these are 6px and 48px.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                resources.getDisplayMetrics());

        int sides = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                resources.getDisplayMetrics());
        //RecyclerView
        recyclerView = (RecyclerView) v.findViewById(R.id.list);

        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(getActivity(), height, sides));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The title font is loaded from assets each time the view is created.
        Typeface titleFont = Typeface.createFromAsset(getActivity().getAssets(), "lobster.otf");
        nameTextView.setTypeface(titleFont);

        v.findViewById(R.id.btn_reservation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // A null value, an empty string or the literal text "null" all count as having no
                // dates and show the no-places message. Any other value opens the availability
                // dialog.
                if (mExperience.getWhen() == null){
                    new AlertDialog.Builder(getActivity(), R.style.MiDialog)
                            .setMessage("No hay lugares disponibles para esta experiencia")
                            .setPositiveButton("OK", null)
                            .create()
                            .show();
                } else if (!mExperience.getWhen().isEmpty() && !mExperience.getWhen().equals("null")) {
                    AvailabilityDialog dialog = AvailabilityDialog
                            .newInstance(mExperience.getGuests());
                    dialog.show(getActivity().getSupportFragmentManager(), "group");
                } else {
                    new AlertDialog.Builder(getActivity(), R.style.MiDialog)
                            .setMessage("No hay lugares disponibles para esta experiencia")
                            .setPositiveButton("OK", null)
                            .create()
                            .show();
                }

            }
        });

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inflated menu supplies the share action handled in onOptionsItemSelected.
        inflater.inflate(R.menu.experience_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keep the callback only if the host activity implements it.
        if (context instanceof PhotoTakerInterface) {
            mCallback = (PhotoTakerInterface) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference means addPicture does nothing while the fragment is detached.
        mCallback = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("id", null);

        switch (id) {
            case R.id.action_share:
                // Returning true marks the item as handled; other items go to the superclass.
                selectedShareOutside();
                return true;
            case android.R.id.home:
                getActivity().finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLiked() {

        // A like needs both the session token and the user id; if either is missing, the host's
        // login dialog is shown.
        String sessionToken = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                .getString("remember_token", null);
        String userId = PreferenceManager.getDefaultSharedPreferences(getActivity())
               .getString("id", null);

        if (sessionToken != null && userId != null) {

            ModelReview rev = mExperience.getReview();

            // Sends "1" to like a review not yet liked (status 0) and "0" to remove a like;
            // EventLikeFinished then flips the local status to match.
            if (rev.getStatus() == 0) {
                BusinessIntentService.startActionLikeCreate(getActivity(), userId, sessionToken,
                        String.valueOf(rev.getmId()), "Review", "1");

            } else {
                BusinessIntentService.startActionLikeCreate(getActivity(), userId, sessionToken,
                        String.valueOf(rev.getmId()), "Review", "0");
            }



        } else {
            SingleFragmentActivity sfa = (SingleFragmentActivity) getActivity();
            sfa.showLoginDialog();
        }
    }

    @Override
    public void onBlog() {
        // Hands the blog URL to whatever app handles ACTION_VIEW for it.
        Intent browserIntent
                = new Intent(Intent.ACTION_VIEW, Uri.parse(mExperience.getBlog()));
        startActivity(browserIntent);
    }

    @Override
    public void onListItemClick(int position) {

        // The blog row (8) moves the rows after it one place down; the cases below are those of
        // the layout without it.
        if (mExperience.getBlog() != null) position--;
        switch (position) {

            // Opens the review list only when the experience has a review. With a blog, a click at
            // position 9 becomes 8 and opens it.
            case 8:
                if (mExperience.getReview() != null) {

                    Intent i = new Intent(getActivity(), ExperienceReviewListActivity.class);
                    i.putExtra("experienceId", String.valueOf(mExperience.getId()));

                    startActivity(i);
                }
                break;
            case 9:
                // Rows 9 and 10 tell the adapter to show the privacy and cancellation sections.
                adapter.setShowPrivacy();
                break;

            case 10:
                adapter.setShowCancelation();
                break;

        }
    }

    /**
     * Both setters must be called before onCreate, since only onCreate reads these fields to start
     * the load.
     */
    public void setExperienceId(String experienceId) {
        this.experienceId = experienceId;
    }
    public void setSlug(String experienceSlug) {
        this.experienceSlug = experienceSlug;
    }

    public void reloadExperience() {

        if (experienceId != null) {
        }

    }

    /**
     * Forwards to the host's takePhoto only while the fragment is attached to a host that
     * implements PhotoTakerInterface.
     */
    private void addPicture() {
        if (mCallback != null) {
            mCallback.takePhoto();
        }
    }

    /**
     * Does nothing until the details have loaded. The text is the base URL with "api/v4/" removed,
     * then "experiencias/" and the id; for id 42 it ends "experiencias/42 Vive #MiExperiencia".
     */
    private void selectedShareOutside() {
        if (mExperience != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT,
                    SolomoApiBaseRequest.getBaseUrl().replace("api/v4/", "")
                            + "experiencias/" + mExperience.getId()
                            + " Vive #MiExperiencia");
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }
    }

    /**
     * Fills every view from mExperience, starts the blog request and replaces both the pager
     * adapter and the list adapter, so a second details event rebuilds the screen.
     */
    private void setExperience() {

        nameTextView.setText(mExperience.getName());

        if (!mExperience.getType().equals("general")) {
            buyLayout.setVisibility(View.VISIBLE);
        }

        likeLayout.setVisibility(View.VISIBLE);

        // A percentage of 0 or less is shown as "100%".
        if (mExperience.getLikePercentage() > 0)
            likesTextView.setText(mExperience.getLikePercentage() + "%");
        else
            likesTextView.setText("100%");

        // A fixed subtitle, replaced below when stored category names and the experience's
        // category ids are both available.
        subTitleTextView.setText("Gastronomia");

        // The stored string holds ';'-separated "name,id" entries, and the first segment is
        // skipped because the loop starts at 1. For "h;Tacos,3;Vinos,5" and categories {5}, the
        // subtitle becomes "Vinos".
        String categoriesString = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                .getString("solomo.experienes_categories", null);
        int[] categories = mExperience.getCategories();
        if (categoriesString != null && categories != null) {
            String catString = "";
            String components[] = categoriesString.split(";");

            for (int i = 1; i < components.length; i++) {
                String aux[] = components[i].split(",");
                for (int j = 0; j < categories.length; j++) {
                    if (categories[j] == Integer.valueOf(aux[1])) {
                        catString += aux[0] + ", ";
                        break;
                    }
                }
            }

            // Strips the trailing ", " left by the last match; if nothing matched, the subtitle
            // becomes empty.
            if (!catString.equals(""))
                catString = catString.substring(0, catString.length() - 2);

            subTitleTextView.setText(catString);
        }

        descriptionTextView.setText(mExperience.getSubTitle());
        // The price is followed by a literal "0", so a price printed as 150.5 is shown as
        // "$150.50".
        priceTextView.setText("$" + mExperience.getPrice() + "0");

        // The limit equals the photo count, so the pager keeps every page alive instead of
        // recreating them while swiping.
        pager.setOffscreenPageLimit(mExperience.getPhotos().length);

        // Moves the cover to the front: remove drops its first occurrence, then it is inserted at
        // 0. For photos [a,b,c] with cover b, the result is [b,a,c]; a cover missing from the
        // photos just adds one entry.
        List<String> imgs = new ArrayList<>();
        imgs.addAll(Arrays.asList(mExperience.getPhotos()));
        imgs.remove(mExperience.getCover());
        imgs.add(0, mExperience.getCover());

        if (mExperience.getBlog() != null) {
            // Removes the blog site prefix from the URL, and the remaining path is what the blog
            // request receives.
            String blogSlug = mExperience.getBlog().replace("https://blog.sample-site.example", "");
            BusinessIntentService.startActionGetExperienceBlog(getActivity(), blogSlug);
        }

        PhotoFragmentAdapter mAdapter;

        // With a video, the pager shows it as the first page, ahead of the images.
        if (mExperience.getVideo() != null) {
            mAdapter = new PhotoFragmentAdapter(getChildFragmentManager(), mExperience.getVideo(),
                    imgs);
        } else {
            mAdapter = new PhotoFragmentAdapter(getChildFragmentManager(), imgs);
        }

        pager.setAdapter(mAdapter);
        indicator.setViewPager(pager);

        adapter = new ExperienceDetailAdapter(getActivity(), mExperience, this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Pages the experience's media: position 0 is the video when one is set, and every image then
     * shifts one place. With a video and 3 images, the count is 4 and position 2 shows
     * imgUrls.get(1).
     */
    class PhotoFragmentAdapter extends FragmentPagerAdapter {

        private String videoId;
        private List<String> imgUrls;

        public PhotoFragmentAdapter(FragmentManager fm, List<String> imgUrls) {
            super(fm);
            this.imgUrls = imgUrls;
        }

        public PhotoFragmentAdapter(FragmentManager fm, String videoId, List<String> imgUrls) {
            super(fm);
            this.videoId = videoId;
            this.imgUrls = imgUrls;
        }

        @Override
        public Fragment getItem(int position) {

            if (videoId != null) {
                return position == 0 ? ExperienceVideoFragment.newInstance(videoId) :
                        ExperiencePhotoFragment.newInstance(imgUrls.get(position - 1));
            } else {
                return ExperiencePhotoFragment.newInstance(imgUrls.get(position));
            }
        }

        @Override
        public int getCount() {
            // Counts one extra page for the video, matching the position shift in getItem.
            return videoId != null ? imgUrls.size() + 1 : imgUrls.size();

        }
    }
}
