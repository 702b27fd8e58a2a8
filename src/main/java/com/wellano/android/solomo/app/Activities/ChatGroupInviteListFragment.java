package com.wellano.android.solomo.app.Activities;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.wellano.android.solomo.app.Database.SolomoChatUserTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoContactTableAdapter;
import com.wellano.android.solomo.app.Events.EventCreateGroupRequestStart;
import com.wellano.android.solomo.app.Models.ModelAddressBookContactIntegrated;
import com.wellano.android.solomo.app.Models.ModelChatUser;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SfxHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * Lists the contacts that can be invited into a new chat group and
 * posts the group creation request.
 */
public class ChatGroupInviteListFragment extends BaseListFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener, ContactAdapter.GetContactSelectedValue {

    // FUNCTIONS not present in BaseListFragment that we have to implement as we are implementing
    // ContactAdapter.GetContactSelectedValue interface

    /**
     * This function lets ContactAdapter get a value from us about whether we should
     * mark the contact row at a position as selected or not.
     *
     * @see ContactAdapter
     *
     * @param position the list position of the contact
     * @return true if the contact is already invited
     */
    public boolean isSelected(int position) {

        boolean returnValue = false;

        // get a reference to the contact at this list position
        if ((mContacts == null) || (position < 0) || (position >= mContacts.size())) {

            // do nothing if we don't have a valid position
            return returnValue; // still set to false
        }

        // Rows are matched against mInvitedContacts by the chat user, so two rows that share one
        // chat user show the same selected state.
        ModelAddressBookContactIntegrated modelAddressBookContactIntegrated = mContacts.get(position);

        // use the override of the equals operator to see if the contact is already on the list
        if (mInvitedContacts.contains(modelAddressBookContactIntegrated.getMiUser())) {
            returnValue = true;
        }

        return returnValue;
    }

    // Interface Methods
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        //process cues about what is selected

        // do nothing, in this case onItemClick will take care of things
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        //process cues about what is not selected
        // if we clear the text of a MultiAutoCompleteTextView, then we aren't selecting
        // a particular item, so turn off any keyboards to restore the lists for windows
        // that kept the keyboard open
        InputMethodManager imm =
                (InputMethodManager)getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus() can return null when no view in the activity holds focus, so this line
        // needs a focused view to exist.
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        // for now, we only close the keyboard
    }

    /**
     * Update the values on the list after we select new items
     */
    private void updateTable() {
        SfxHelper.playButtonClick();
        // This cast needs the list adapter to be an ArrayAdapter; onCreate always installs a
        // ContactAdapter, which is passed where an ArrayAdapter is expected.
        ArrayAdapter<ModelAddressBookContactIntegrated> adapter = (ArrayAdapter) getListAdapter();
        adapter.notifyDataSetChanged();
    }


    /**
     * Called when a name is picked from the suggestions of the invitee field.
     * The name is taken off the suggestions and a matching contact is added
     * to the invited contacts.
     *
     * @param parent the parent AdapterView we're getting this click cue from
     * @param view the View that got clicked
     * @param position the position in the List that was clicked
     * @param id the id of the item clicked
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // remove the chosen name from the suggestions
        String name = (String)parent.getItemAtPosition(position);
        // The picked name leaves the suggestions before any contact is matched, so it stays out of
        // the suggestions even when no contact is added below.
        removeNameFromAutoCompleteList(name);

        // The name match below is exact and case sensitive, unlike findContactByName, which trims
        // and lower cases both sides.
        ArrayList<ModelAddressBookContactIntegrated> sameNameUserList = new ArrayList<ModelAddressBookContactIntegrated>();
        // collect all the same-name users
        // this is necessary in case we select a new name and we want to pick the
        // only new name over ONE (just one!) old name
        for (ModelAddressBookContactIntegrated examinedContact : mContacts) {

            ModelChatUser mcu = examinedContact.getMiUser();
            if (mcu.getName().equals(name)) { //case sensitive surely should match a selected name
                sameNameUserList.add(examinedContact);
            }
        }

        // if there is at least one user, see if we can add him/her
        int numberOfNameMatches = sameNameUserList.size();
        // This counts how many same-name contacts are already invited that come before the current
        // one in sameNameUserList.
        int numberOfInvitedContacts = 0;
        for (ModelAddressBookContactIntegrated examinedContact : sameNameUserList) {

            if (mInvitedContacts.contains(examinedContact.getMiUser())) {
                // With a single match that is already invited there is nothing to add.
                if (numberOfNameMatches == 1) {
                    // if the selected one exists, just return
                    return;
                }
                numberOfInvitedContacts++;
            } else {
                if (numberOfNameMatches == 1) {
                    // we're done, we have a new name
                    mInvitedContacts.add(examinedContact.getMiUser());
                    updateTable();
                    break; // we're done
                } else {
                    // The first uninvited contact is taken only if no earlier same-name contact
                    // was invited.
                    if (numberOfInvitedContacts == 0) {
                        // no names match a contact already on the list, we got one!
                        mInvitedContacts.add(examinedContact.getMiUser());
                        updateTable();
                        break; // we're done
                    }
                    // Otherwise the contact is added only while its name is still among the
                    // suggestions. onItemClick has already removed the picked name from that list,
                    // so this search only finds it when the name was in the list more than once.
                    for (String examinedName: mArrayForSearchAutoCompleteTextView) {
                        if (examinedName.equals(examinedContact.getMiUser().getName())) {
                            mInvitedContacts.add(examinedContact.getMiUser());
                            updateTable();
                            return; // we're done
                        }
                    }
                    // if none match the current name, go on with the next contact
                }
            } // end of if (we have a contact that is NOT already on the invite list)
        } // end of for (list of contacts to examine)

    }

    /**
     * We need to find contacts from names.
     * this function lets us look at the contacts and find any name
     * @param inName the name to look for
     * @return the matching chat user, or null if none matches
     */
    private ModelChatUser findContactByName(String inName) {

        ModelChatUser returnValue = null;

        // FIRST: we have to make sure that there aren't any trailing or leading spaces in a
        // name, a user has a hard time identifying space errors! He'll see that both names
        // match, but comparisons would always fail
        // SECOND: we have to make sure that we convert everything to lower case to avoid
        // also fail case mismatches!  We can't make the user waste time finding
        // case errors!
        String name = inName.trim().toLowerCase(Locale.getDefault()).trim();

        // A blank entry, such as the empty piece after a trailing comma, matches no contact.
        if (name.length() == 0) {
            return returnValue;
        }

        int length = mContacts.size();
        for (int i = 0; i < length; i++) {
            ModelAddressBookContactIntegrated examinedUser = mContacts.get(i);
            // The first contact whose name matches wins, so of two contacts with the same name
            // only the earlier one in mContacts can be found by typing.
            returnValue = examinedUser.getMiUser();
            if (returnValue != null) {
                String mcuName = returnValue.getName().toLowerCase();

                // same trimming and lower casing as for the input name
                mcuName = mcuName.trim();
                if (mcuName.equals(name))
                {
                    return returnValue;
                }
            }
        }

        // if we get to this point, we will return a name not found, because we didn't return
        // a valid name yet
        return null;
    }


    /**
     * We need to find contacts from names.
     * This routine breaks taks out of the input string and finds if any
     * names exist and returns the resulting HashSet
     * @param inputNames the names to look up
     * @return the chat users found for the names
     */
    public HashSet<ModelChatUser> getContactsFromInput(String [] inputNames) {
        // A HashSet folds names that resolve to the same chat user into one entry.
        HashSet<ModelChatUser> returnValue = new HashSet<>();
        int length = inputNames.length;

        for (int j = 0; j < length; j++) {

            // let's retrieve a user that has the input name
            ModelChatUser invitedContact = findContactByName(inputNames[j]);

            // skip names that match no user
            if (invitedContact != null) {
                returnValue.add(invitedContact);
            }
        }
        return returnValue;
    }

    // becausing creating a group takes some work, make this its own function
    private void createGroup() {

        // parse the names
        String [] parsedNames = mInviteesMultiAutoCompleteTextView.getText().toString().split(",");

        // because we already have to process the input to get properly formatted
        // selections, just use the size of the invitedContacts hash set
        EventCreateGroupRequestStart eventCreateGroupRequestStart =
                new EventCreateGroupRequestStart();
        // These may be null if the preferences were never stored; the values are passed on
        // unchanged.
        eventCreateGroupRequestStart.mChatUserId =
                PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("chat_user_id", null);
        eventCreateGroupRequestStart.mChatUserType =
                PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("chat_user_type", null);

        ArrayList<String> otherIdList = new ArrayList<>();
        ArrayList<String> otherTypeList = new ArrayList<>();

        // Exactly one invitee gives a channel name built from the ChatGroupFormat string with the
        // user's name and the invitee's name. Any other count joins the names with commas, for
        // example "Me, Ann, Bob".
        if (mInvitedContacts.size() == 1) {
            // if the user invited only one to this
            // channel, then name the channel with a nice distinct format
            String format = getActivity().getString(R.string.ChatGroupFormat);

            // The set holds one element here, so this loop runs once.
            for (ModelChatUser invitedContact : mInvitedContacts) {
                eventCreateGroupRequestStart.mChannelName =
                        String.format(format,
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).
                                    getString("chat_user_name", null),
                                invitedContact.getName());

                otherIdList.add(invitedContact.getChatUserId());
                otherTypeList.add(invitedContact.getChatUserType());
            }

        } else {
            // plug in everybody in between for a group

            eventCreateGroupRequestStart.mChannelName = PreferenceManager.getDefaultSharedPreferences(
                    getActivity()).
                    getString("chat_user_name", null);
            for (ModelChatUser invitedContact : mInvitedContacts) {

                // HashSet iteration order is unspecified, so the order of names in the channel
                // name and in the id arrays can vary.
                eventCreateGroupRequestStart.mChannelName += ", " + invitedContact.getName();

                otherIdList.add(invitedContact.getChatUserId());
                otherTypeList.add(invitedContact.getChatUserType());
            }
        }

        int length = otherIdList.size();
        // Nothing is posted when no contact is invited, so pressing Done or the button with an
        // empty selection does nothing.
        if (length > 0) {
            eventCreateGroupRequestStart.mToChatUserIds = new String[otherIdList.size()];
            eventCreateGroupRequestStart.mToChatUserTypes = new String[otherTypeList.size()];
            for (int j = 0; j < length; j++) {

                // Ids and types share the same index, so each type stays paired with its id.
                eventCreateGroupRequestStart.mToChatUserIds[j] = otherIdList.get(j);
                eventCreateGroupRequestStart.mToChatUserTypes[j] = otherTypeList.get(j);
            }

            EventBus.getDefault().post(eventCreateGroupRequestStart);
        }
    } // end of private void createGroup();

    /**
     * This function has to remove the user from the set of names in the
     * given MultiAutoCompleteTextView
     * @param modelChatUser the user whose name is removed
     */
    private void removeUserFromAutoCompleteTextView(ModelChatUser modelChatUser) {

        // do this in two steps,
        // first extract an array of Strings,
        // then copy back only what will remain in a blank string.
        // in this case, we delete members, so we want that at the end no
        // "," is written

        String [] parsedValues = mInviteesMultiAutoCompleteTextView.getText().toString().split(",");
        // Pieces are compared trimmed, so " Ann" matches "Ann". If a name appears more
        // than once, only the last one found is removed.
        int length = parsedValues.length;

        boolean foundMatch = false;
        int matchingIndex = -1;

        for (int i = 0; i < length; i++) {

            if (parsedValues[i].trim().equals(modelChatUser.getName())) {

                foundMatch = true;
                matchingIndex = i;
            } // end of if (we have a match)
        } // end of for (every new name)

        if (foundMatch) {

            // Example: "Ann,Bob,Cy" with Bob removed gives "Ann,Cy". The trailing comma that
            // onListItemClick writes becomes an empty last piece, so "Ann,Bob," with Bob removed
            // gives "Ann,".
            String newText = "";
            int addedCount = 0;
            for (int i = 0; i < length; i++) { // copy except for skipped entry
                if (i != matchingIndex) {

                    if (addedCount > 0) {
                        newText += ",";
                    }

                    newText += parsedValues[i];

                    addedCount++;
                } // end of if (we're not on the indexed value)
            } // end of for (every array member)
            // setText fires afterTextChanged, which rebuilds mInvitedContacts from the new text.
            mInviteesMultiAutoCompleteTextView.setText(newText);
        } // end of if (we found a match)
    } // end of private void removeUserFromAutoCompleteTextView(ModelChatUser modelChatUser);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.chat_group_invite_list_fragment, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView listView = (ListView) v.findViewById(android.R.id.list);
        mInviteesMultiAutoCompleteTextView = (MultiAutoCompleteTextView) v.findViewById(R.id.contactSearchMultiAutoCompleteTextView);

        // use our ArrayList to put names into
        ArrayAdapter<String> searchAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, mArrayForSearchAutoCompleteTextView);
        mInviteesMultiAutoCompleteTextView.setAdapter(searchAdapter);
        mInviteesMultiAutoCompleteTextView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        mInviteesMultiAutoCompleteTextView.setOnItemSelectedListener(this); // from interface
        // Suggestions appear once at least 2 characters of the current token have been typed.
        mInviteesMultiAutoCompleteTextView.setThreshold(2); // 2 characters before we search the list
        mInviteesMultiAutoCompleteTextView.setOnItemClickListener(this); // from interface
        mInviteesMultiAutoCompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // the Done action creates the group
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    createGroup();

                    handled = true;
                }
                return handled;
            }
        });

        Button createGroupButton = (Button)v.findViewById(R.id.createGroupButton);
        createGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                createGroup();
            }
        });

        // the add text listener will determine if names manually entered in the list make a valid contact, so add
        mInviteesMultiAutoCompleteTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {

                // The text is the source of truth for typed names: the first pass adds contacts
                // named in the field that are not yet invited, and the second removes invited
                // contacts whose names no longer resolve from the field.
                String [] parsedValues = s.toString().split(",");
                // names in the field that match a contact are added to the HashSet,
                // invited contacts no longer in the field are taken out of it

                boolean changedAny = false;
                HashSet<ModelChatUser> parsedInvitees = getContactsFromInput(parsedValues);
                boolean changedFlag =
                        parsedInvitees.removeAll(mInvitedContacts);
                if (changedFlag || !parsedInvitees.isEmpty()) {

                    if (parsedInvitees.size() > 0) {
                        // then we can add the names
                        mInvitedContacts.addAll(parsedInvitees);
                        changedAny = true;
                    }
                }

                // The set is rebuilt because removeAll above changed the first result.
                parsedInvitees = getContactsFromInput(parsedValues);
                HashSet<ModelChatUser> localCopyInvitedContacts = new HashSet<>(mInvitedContacts);
                changedFlag = localCopyInvitedContacts.removeAll(parsedInvitees);
                if (changedFlag || !localCopyInvitedContacts.isEmpty()) {

                    if (localCopyInvitedContacts.size() > 0) {

                        // then we can drop the names no longer in the field
                        mInvitedContacts.removeAll(localCopyInvitedContacts);
                        changedAny = true;
                    } // end of if (contacts were removed from output field)
                } // end of if (there was a change among the field members)
                if (changedAny) {
                    updateTable();
                }
            }
        });

        return v;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // position == mContacts.size() still passes this check, and get() would then throw.
        if ((mContacts == null) || (position > mContacts.size())) {
            // do nothing if we don't have a valid position
            return;
        }

        ModelAddressBookContactIntegrated modelAddressBookContactIntegrated = mContacts.get(position);
        if (modelAddressBookContactIntegrated == null) {
            // do nothing if we don't have a valid contact
            return;
        }

        ModelChatUser mcu = modelAddressBookContactIntegrated.getMiUser();

        // check to see if we have to add this contact to the manually seleted "To" list

        //find the contact in mInvitedContacts

        for (ModelChatUser chatUser : mInvitedContacts) {

            // An invited contact is matched by chat user id and type, not by equals.
            if (chatUser.getChatUserId().equals(mcu.getChatUserId()) &&
                chatUser.getChatUserType().equals(mcu.getChatUserType())) { //when we already ' selected' the person to invite, turn off the checkbox and remove the person from the field
                    // deselect check box
                    CheckBox cb = (CheckBox) v.findViewById(R.id.list_added_checkbox);
                    cb.setChecked(false);

                    // find the name and remove it from the user's addressee field
                    removeUserFromAutoCompleteTextView(mcu);
                    // The name goes back into the suggestions so it can be picked again.
                    addNameToAutoCompleteList(mcu.getName());

                    // remove() relies on ModelChatUser equality, while the loop above matched by
                    // id and type.
                    mInvitedContacts.remove(mcu);

                    // update the adapter view
                    updateTable();
                    return; // do NOT set the view as selected
            }
        }

        // if we get this far, we haven't found the contact, so add it as a selected value
        String currentInput = mInviteesMultiAutoCompleteTextView.getText().toString().trim();
        final int inputLength = currentInput.length();
        // A separating comma is added only when the field is not empty and does not already end
        // with one, so names do not run together.
        if ((inputLength > 0) && (!(currentInput.substring(inputLength - 1).equals(","))))
        {
            currentInput += ",";
        }
        // setText triggers afterTextChanged, which already adds mcu if its name resolves to it.
        // The explicit add below covers the case where an earlier contact with the same name would
        // win the lookup instead.
        mInviteesMultiAutoCompleteTextView.setText(currentInput + mcu.getName() + ",");
        removeNameFromAutoCompleteList(mcu.getName());
        mInvitedContacts.add(mcu);

        // set the check box
        CheckBox cb = (CheckBox) v.findViewById(R.id.list_added_checkbox);
        cb.setChecked(true);
    }

    private ArrayList<ModelAddressBookContactIntegrated> mContacts;
    private HashSet<ModelChatUser> mInvitedContacts;

    // tie this variable to the MultiAutoCompleteTextView to get and set the text
    private MultiAutoCompleteTextView mInviteesMultiAutoCompleteTextView;
    private ArrayList<String> mArrayForSearchAutoCompleteTextView;

    private void addNameToAutoCompleteList(String inputName) {

        // Names are added without a duplicate check, so the same name can end up in the list
        // twice.
        mArrayForSearchAutoCompleteTextView.add(inputName);

        // create a new adapter replacing the old one
        ArrayAdapter<String> searchAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, mArrayForSearchAutoCompleteTextView);
        // A fresh adapter is set after every change to the backing list.
        mInviteesMultiAutoCompleteTextView.setAdapter(searchAdapter);
    }

    private void removeNameFromAutoCompleteList(String inputName) {
        // remove() takes out only the first equal name.
        boolean removedFlag = mArrayForSearchAutoCompleteTextView.remove(inputName);
        if (removedFlag) {

            // create a new adapter replacing the old one
            ArrayAdapter<String> searchAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_dropdown_item_1line, mArrayForSearchAutoCompleteTextView);
            mInviteesMultiAutoCompleteTextView.setAdapter(searchAdapter);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create an adapter to manually select who we want to have in this group
        // need to build list of ModelChatUser objects

        mContacts = new ArrayList<>();
        mInvitedContacts = new HashSet<>();

        // use our ArrayList to put names into
        mArrayForSearchAutoCompleteTextView = new ArrayList<>();

        SolomoContactTableAdapter scuta = new SolomoContactTableAdapter(getActivity());
        SolomoContactTableAdapter.ContactCursor contactCursor = scuta.queryContacts();
        if (contactCursor != null) {

            SolomoChatUserTableAdapter solomoChatUserTableAdapter = new SolomoChatUserTableAdapter(getActivity());

            int userCount = contactCursor.getCount();
            if (userCount > 0) {

                contactCursor.moveToFirst();

                for (int i = 0; i < userCount; i++) {


                    ModelAddressBookContactIntegrated mabci = contactCursor.getContact();
                    if (mabci != null) {
                        // also need to retrieve the details for the miUserId
                        String miUserId = mabci.getMiUserId();
                        if ((miUserId != null) && (miUserId.length() > 0)) {

                            // contacts without a stored chat user are skipped

                            SolomoChatUserTableAdapter.ChatUserCursor userCursor = solomoChatUserTableAdapter.queryChatUsers(miUserId, "User");
                            if (userCursor != null) {

                                if (userCursor.getCount() > 0) {

                                    userCursor.moveToFirst();
                                    ModelChatUser miUser = userCursor.getModelChatUser();
                                    mabci.setMiUser(miUser);
                                    // only items with a valid user will be added to mContacts
                                    mContacts.add(mabci);

                                    // we also have a list of names so we can quickly find mentions
                                    mArrayForSearchAutoCompleteTextView.add(miUser.getName());

                                }
                                userCursor.close();
                            } // end of if (userCursor != null)
                        } // end of if (a valid miUserId exists)
                    } // end of if (we have a mabci object)
                    // The cursor is advanced at the end of every pass, including skipped contacts,
                    // so the count of rows and the count of passes stay equal.
                    contactCursor.moveToNext();
                } // end of for (every contact)
            } // end of if (count of contacts > 0)
            contactCursor.close();
        } // end of if (content cursor is valid)

        // put list into custom data adapter form
        ArrayAdapter<ModelAddressBookContactIntegrated> adapter = new ContactAdapter(getActivity(), mContacts, true, this);

        setListAdapter(adapter);
    }
}
