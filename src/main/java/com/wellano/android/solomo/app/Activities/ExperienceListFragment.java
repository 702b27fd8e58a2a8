/*
 * Shows a scrolling list of experiences that loads one page at a time. onCreate registers with
 * EventBus and requests page 1 through BusinessIntentService, and each EventExperienceListFinished
 * result is appended to mExperiences and pushed into the adapter. The scroll listener asks for the
 * next page once the end of the list is visible, unless a request is still pending (loading) or
 * the server total has been reached (isLastPage). setType restarts paging at page 1 for a new
 * category. Tapping a row opens its detail screen, and sharing sends a plain-text link.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellano.android.solomo.app.Adapters.ExperiencesAdapter;
import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.Events.EventExperienceListFinished;
import com.wellano.android.solomo.app.Models.ModelExperience;
import com.wellano.android.solomo.app.Models.ModelExperienceCategory;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBaseRequest;
import com.wellano.android.solomo.app.Utils;
import com.wellano.android.solomo.app.VerticalSpaceItemDecoration;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ExperienceListFragment extends BaseFragment implements ExperiencesAdapter.OnItemClickListener {

    private RecyclerView recyclerView;
    private LinearLayoutManager mLayoutManager;

    /**
     * Backing list shared with the adapter and used to resolve click and share positions; it is
     * created or cleared in onCreate, before any request is made.
     */
    private ArrayList<ModelExperience> mExperiences;
    public static final String EXTRA_EVENTOS = "eventos_list";
    private ExperiencesAdapter adapter;
    private String selectedType = "";

    /**
     * Blocks duplicate requests: it is true from getExperiences until a result event arrives, and
     * the scroll listener does nothing while it is set.
     */
    private boolean loading = true;
    private boolean isLastPage = false;
    /**
     * Server-reported total from the last successful page; it is compared with the list size to
     * detect the last page.
     */
    int totalItemCount;
    /**
     * 1-based page number sent with each request; it is incremented before a scroll-triggered
     * fetch and stepped back on failure.
     */
    private int page = 1;

    /**
     * Called on the main thread for each loaded page; a failed result clears loading and steps the
     * page back, so scrolling can request it again.
     */
    public void onEventMainThread(EventExperienceListFinished event) {
        if (event.mFlagOk) {
            loading = false;
            totalItemCount = event.total;

            // Only the newly arrived page is shuffled before it is appended, so earlier pages keep
            // their order.
            List<ModelExperience> auxList = Utils.shuffleList(event.mExperiences);
            mExperiences.addAll(auxList);

            // The end is detected by equality with the server total, e.g. 20 loaded items out of a
            // total of 20 stops further scroll fetches.
            if (mExperiences.size() == totalItemCount) {
                isLastPage = true;
            }

            // The adapter can still be null if the event arrives before onCreateView; it is then
            // created here and attached only if the RecyclerView already exists.
            if (adapter == null) {
                adapter = new ExperiencesAdapter(getActivity(), mExperiences, ExperienceListFragment.this);
                adapter.setLoading(false);

                if (recyclerView != null) {
                    recyclerView.setAdapter(adapter);
                }
            } else {
                adapter.setLoading(false);
                adapter.setExperiences(event.mExperiences);
            }

            // Builds a category string that is saved in the default preferences: the fixed leading
            // entry, followed by one ";name,id" segment per category. For example, a single
            // category named Parks with id 3 gives "Todas, ;Parks,3".
            String categories = "Todas, ";

            for (int i = 0; i < event.mCategories.size(); i++) {
                ModelExperienceCategory modelCategory = event.mCategories.get(i);
                categories += ";" + modelCategory.getmName() + "," + modelCategory.getmId();
            }

            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("solomo.experienes_categories", categories).apply();
        } else {
            loading = false;
            // Stepping the page back lets the next scroll retry the same page, and the page never
            // drops below 1.
            if (page > 1) {
                page--;
            }
            if (adapter != null) {
                adapter.setLoading(false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_experience_list, container, false);
        // 16dp converted to pixels for the vertical gap between rows.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

        recyclerView = (RecyclerView) v.findViewById(R.id.list);
        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(px));
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new ExperiencesAdapter(getActivity(), mExperiences, this);
        recyclerView.setAdapter(adapter);

        if (mExperiences.size() > 0) {
            if (adapter == null) {
                adapter = new ExperiencesAdapter(getActivity(), mExperiences, this);

                if (recyclerView != null) {
                    recyclerView.setAdapter(adapter);
                }
            } else {
                adapter.setLoading(false);
                adapter.setExperiences(mExperiences);
            }
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = mLayoutManager.getChildCount();
                // This local count comes from the layout manager and hides the field of the same
                // name, which holds the server total.
                int totalItemCount = mLayoutManager.getItemCount();
                int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();

                // Load the next page once the end of the list becomes visible
                if (!loading && !isLastPage) {
                    // Example: 5 visible rows starting at position 15 with 20 items gives 20 >=
                    // 20, so the next page is requested. The >= 0 check skips the case where no
                    // row is visible, when findFirstVisibleItemPosition returns -1.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                            && firstVisibleItemPosition >= 0) {
                        page++;
                        getExperiences();
                    }
                }
            }
        });

        return v;
    }

    @Override
    public void onListItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored here and in onShare.
        if (position < 0) {
            return;
        }
        ModelExperience event = mExperiences.get(position);

        Intent i = new Intent(getActivity(), ExperienceDetailActivity.class);
        // The experience id is passed to the detail screen as a String extra.
        i.putExtra("ExperienceDetailActivity.experienceId", String.valueOf(event.getId()));
        startActivityForResult(i, 0);
    }

    @Override
    public void onShare(int position) {
        if (position < 0) {
            return;
        }

        ModelExperience event = mExperiences.get(position);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The share text is the API base URL with its "api/v4/" segment removed, then
        // "experiencias/" and the id, then a hashtag phrase. For id 42 this gives the site root
        // followed by experiencias/42.
        sendIntent.putExtra(Intent.EXTRA_TEXT, SolomoApiBaseRequest.getBaseUrl().replace("api/v4/","") + "experiencias/" + event.getId() + " Vive #MiExperiencia");
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (mExperiences != null) {
            mExperiences.clear();
        } else {
            mExperiences = new ArrayList<ModelExperience>();
        }

        // Registered here and unregistered in onDestroy, so result events can arrive before the
        // view exists; the handler allows for a null RecyclerView.
        EventBus.getDefault().register(this);

        getExperiences();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void getExperiences() {
        // Set before the request goes out, so the scroll listener cannot start a second request
        // while this one is pending.
        loading = true;
        if (adapter != null) {
            adapter.setLoading(true);
        }

        BusinessIntentService.startActionGetExperiencesList(getActivity().getApplicationContext(), selectedType, String.valueOf(page));
    }

    public void setType(String newType) {
        // Resets paging and clears the shown items, so results for the new type start at page 1 in
        // an empty list.
        selectedType = newType.trim();
        page = 1;
        isLastPage = false;
        mExperiences.clear();

        loading = true;
        adapter.notifyDataSetChanged();
        if (adapter != null){
            adapter.setLoading(true);
        }

        BusinessIntentService.startActionGetExperiencesList(getActivity().getApplicationContext(), selectedType, String.valueOf(page));
    }

}
