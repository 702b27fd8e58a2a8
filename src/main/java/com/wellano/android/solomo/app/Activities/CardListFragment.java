/*
 * Lists the user's saved payment cards and either picks one as the stored payment card (selecting
 * mode) or offers to delete one. The fragment is registered on the EventBus from onCreate until
 * onDestroy, and onCreate asks UserAccountService for the cards. The results arrive as main-thread
 * events and fill cardList, which the adapter shares. Deleting records selectedPos and wasDefault
 * and starts the service call; the delete event then updates the list, the adapter and the three
 * stored card preferences. Adding and editing go to SubmitCardActivity and come back through
 * onActivityResult.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.wellano.android.solomo.app.Adapters.CardsAdapter;
import com.wellano.android.solomo.app.Events.EventUserCardsRetrievedFinished;
import com.wellano.android.solomo.app.Events.EventUserDeleteCardFinished;
import com.wellano.android.solomo.app.Models.ModelCard;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.UserAccountService;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class CardListFragment
        extends BaseFragment
        implements CardsAdapter.OnItemClickListener {
    public static final String EXTRA_CARD = "new_card";
    public static final String EXTRA_SELECTING = "selecting";

    /**
     * Request code shared by add and edit, so both results go through the same branch of
     * onActivityResult.
     */
    public static final int ACTIVITY_CARD = 100;

    /**
     * Backing list shared with the adapter; additions and removals here are paired with adapter
     * notifications.
     */
    private ArrayList<ModelCard> cardList;
    private CardsAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressDialog loading;
    /**
     * Stays true unless the starting intent carries EXTRA_SELECTING as false. In selecting mode,
     * tapping a card stores it as the payment card instead of offering deletion.
     */
    private boolean isSelecting = true;
    /**
     * Index of the card awaiting deletion. It is -1 until a card is chosen, and the delete event
     * skips removal when the index is out of range.
     */
    private int selectedPos = -1;
    private boolean wasDefault = false;

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(EventUserCardsRetrievedFinished event) {
        if (event.mFlagOK) {
            // agregar los cards que vengan del request
            if (event.mCards != null) {
                cardList.addAll(event.mCards);

                // Every card marked default overwrites the three stored card preferences, so if
                // two cards are marked, the later one in the response wins.
                for (ModelCard card : event.mCards) {
                    if (card.isDefault()) {
                        // set it to default
                        PreferenceManager
                                .getDefaultSharedPreferences(getActivity())
                                .edit()
                                .putString("user_card_token", card.getId())
                                .putString("user_card_brand", card.getBrand())
                                .putString("user_card_last", card.getLast4())
                                .apply();
                    }
                }
            }

            // Builds the adapter if none exists yet, and attaches it only once the list view has
            // been created.
            if (adapter == null) {
                adapter = new CardsAdapter(
                        getActivity(),
                        cardList,
                        this,
                        isSelecting);
                adapter.setLoading(false);

                if (recyclerView != null) {
                    recyclerView.setAdapter(adapter);
                }
            } else {
                adapter.setLoading(false);
                adapter.setDeals(event.mCards);
            }
        } else {
            // On failure the list is left as it is; only the adapter's loading flag is cleared.
            if (adapter == null) {
                adapter = new CardsAdapter(
                        getActivity(),
                        cardList,
                        this,
                        isSelecting);
                adapter.setLoading(false);
                if (recyclerView != null) {
                    recyclerView.setAdapter(adapter);
                }
            } else {
                adapter.setLoading(false);
            }
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(EventUserDeleteCardFinished event) {

        // The progress dialog is shown in deleteCard and hidden here whatever the outcome.
        if (loading.isShowing()) {
            loading.dismiss();
        }

        if (event.mFlagOK) {
            Toast.makeText(getActivity(), "Se ha borrado la tarjeta", Toast.LENGTH_SHORT).show();
            // The range check covers a position that does not match the list, for example
            // selectedPos still at -1.
            if (selectedPos >= 0 && selectedPos < cardList.size()) {
                cardList.remove(selectedPos);
                adapter.delete(selectedPos);
            }

            // When the paying card was removed, the last remaining card becomes the stored
            // payment card.
            if (wasDefault && cardList.size() > 0) {
                // Example: with cards A (stored), B and C, deleting A leaves B and C, and C
                // becomes the stored card.
                ModelCard card = cardList.get(cardList.size() - 1);
                PreferenceManager
                        .getDefaultSharedPreferences(getActivity())
                        .edit()
                        .putString("user_card_token", card.getId())
                        .putString("user_card_brand", card.getBrand())
                        .putString("user_card_last", card.getLast4())
                        .apply();
            } else if (cardList.size() == 0) {
                // Once no cards remain, the stored card keys are removed whether or not the
                // deleted card was the payment card. Deleting a non-stored card while others
                // remain changes nothing stored.
                PreferenceManager
                        .getDefaultSharedPreferences(getActivity())
                        .edit()
                        .remove("user_card_token")
                        .remove("user_card_brand")
                        .remove("user_card_last")
                        .apply();
            }
        } else {
            // On failure the message from the event is shown and the list is left untouched.
            new AlertDialog.Builder(getActivity(), R.style.MiDialog)
                    .setMessage(event.mMessage)
                    .setPositiveButton("OK", null)
                    .create()
                    .show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Registered before the fetch starts, so the result event can reach this fragment; the
        // matching unregister is in onDestroy.
        EventBus.getDefault().register(this);

        cardList = new ArrayList<>();
        // Created once and reused for every deletion; it cannot be cancelled by the user.
        loading = new ProgressDialog(getActivity());
        loading.setMessage("Eliminando tarjeta");
        loading.setCancelable(false);

        // The mode comes from the host activity's intent, not from fragment arguments.
        if (getActivity().getIntent().getExtras() != null &&
                getActivity().getIntent().getExtras().containsKey(EXTRA_SELECTING)) {
            isSelecting = getActivity().getIntent().getExtras().getBoolean(EXTRA_SELECTING);
        }

        // The session token and user id are null when absent and are passed to the service as they
        // are.
        String sessionToken = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                .getString("remember_token", null);

        String id = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                .getString("last_login_user_id", null);

        // Start search for cards for this user
        UserAccountService.startActionGetUserCards(
                getActivity().getApplicationContext(),
                id,
                sessionToken);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(
                R.layout.card_list_fragment,
                container,
                false);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        v.findViewById(R.id.fab_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At most three cards: the add screen opens only while fewer than three are
                // listed; otherwise a dialog states the limit.
                if (cardList.size() < 3) {
                    Intent i = new Intent(getActivity(), SubmitCardActivity.class);
                    if (isSelecting) {
                        // In selecting mode the add screen also receives the express flag.
                        i.putExtra("express", true);
                    }
                    startActivityForResult(i, ACTIVITY_CARD);
                } else {
                    new AlertDialog.Builder(getActivity(), R.style.MiDialog)
                            .setMessage("No puedes agregar m\u00e1s de 3 tarjetas")
                            .setPositiveButton("OK", null)
                            .create()
                            .show();
                }
            }
        });

        final Resources resources = getResources();
        final int dashWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                2,
                resources.getDisplayMetrics());
        final int dashGap = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                16,
                resources.getDisplayMetrics());

        // A fresh adapter over the shared cardList replaces any adapter the fetch handler may have
        // built.
        adapter = new CardsAdapter(
                getActivity(),
                cardList,
                this,
                isSelecting);

        recyclerView = (RecyclerView) v.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onListItemClick(int position) {
        // The position one past the last card is an extra row beyond the cards. Picking it ends
        // the screen with RESULT_OK and the oxxo flag instead of a card.
        if (position == cardList.size()) {
            Intent cardIntent = new Intent();
            cardIntent.putExtra("oxxo", true);
            getActivity().setResult(Activity.RESULT_OK, cardIntent);
            getActivity().finish();
        } else {
            final ModelCard card = cardList.get(position);
            if(isSelecting) {
                // Selecting stores the card in the same three preferences used for the payment
                // card, then reports changed=true to the caller.
                PreferenceManager
                        .getDefaultSharedPreferences(getActivity())
                        .edit()
                        .putString("user_card_token", card.getId())
                        .putString("user_card_brand", card.getBrand())
                        .putString("user_card_last", card.getLast4())
                        .apply();

                Intent cardIntent = new Intent();
                cardIntent.putExtra("changed", true);
                getActivity().setResult(Activity.RESULT_OK, cardIntent);
                getActivity().finish();
            } else {
                // Remembered for the delete result event, which removes this index only after a
                // successful response.
                selectedPos = position;
                new AlertDialog.Builder(getActivity(), R.style.MiDialog)
                        .setMessage("\u00bfDeseas borrar la tarjeta con terminaci\u00f3n " + card.getLast4() + "?")
                        .setPositiveButton("Borrar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                deleteCard(card);
                            }
                        })
                        .setNegativeButton("Cancelar", null)
                        .create()
                        .show();
            }
        }
    }

    @Override
    public void onEditItemClick(int position) {
        // Editing reuses ACTIVITY_CARD, so its result gets the same handling as an added card.
        ModelCard card = cardList.get(position);
        Intent i = new Intent(getActivity(), SubmitCardActivity.class);
        i.putExtra("card", card);
        startActivityForResult(i, ACTIVITY_CARD);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful add or edit results are handled; anything else is ignored.
        if(requestCode == ACTIVITY_CARD && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            if(bundle.containsKey(EXTRA_CARD)) {
                ModelCard card = bundle.getParcelable(EXTRA_CARD);
                if(card!=null) {
                    // New cards go to the end of the list. Going from none to one card refreshes
                    // the whole adapter; otherwise only the new row is inserted. For example, with
                    // two cards the third is inserted at index 2.
                    cardList.add(card);
                    if (cardList.size() == 1) {
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter.notifyItemInserted(cardList.size() - 1);
                    }
                }
            } else if(bundle.containsKey("card")) {
                // A "card" string result is not added to the list; it is passed on as this
                // screen's own result, and the screen closes.
                String components = bundle.getString("card");
                Intent cardIntent = new Intent();
                cardIntent.putExtra("card", components);
                getActivity().setResult(Activity.RESULT_OK, cardIntent);
                getActivity().finish();
            }
        }
    }

    private void deleteCard(ModelCard card) {
        // Shown until the delete result event dismisses it.
        loading.show();
        // Recorded now because the card leaves the list before the result event decides on a new
        // payment card: the one stored is the one that pays.
        wasDefault = card.getId().equals(PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("user_card_token", null));
        String sessionToken = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                .getString("remember_token", null);

        String id = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                .getString("last_login_user_id", null);

        // The outcome comes back as an EventUserDeleteCardFinished event.
        UserAccountService.startActionDeleteCard(
                getActivity().getApplicationContext(),
                id,
                sessionToken,
                card.getId()
        );

    }
}
