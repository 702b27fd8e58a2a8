/*
 * Tests the photo flows against the local backend: a business photo upload followed by adding a
 * title, a photo added to an experience, and the signed-in user's own photo list, where one photo
 * is liked and flagged and another deleted. galleryPicture writes a real JPEG, pickFromGallery
 * answers the photo-source dialog and the gallery's result, and pressUploadOnThePreview confirms
 * the upload dialog that follows, so a test calls them in that order after the picture menu item.
 * Outcomes are checked both on screen and on the backend through UserContentBackend requests.
 * photoCells, countPhotos and positionOf read the lists while leaving out placeholders, headers
 * and footers.
 */
package com.wellano.android.solomo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.wellano.android.solomo.app.Activities.BusinessDetailActivity;
import com.wellano.android.solomo.app.Activities.ExperiencePhotoListActivity;
import com.wellano.android.solomo.app.Activities.NewHomeActivity;
import com.wellano.android.solomo.app.Activities.PhotoDetailActivity;
import com.wellano.android.solomo.app.Activities.UserCreationsListActivity;
import com.wellano.android.solomo.app.Adapters.BusinessPhotosAdapter;
import com.wellano.android.solomo.app.Models.ModelActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

/** Photos: upload, add text, detail, like, flag, delete own, the user's photo list. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

    /** A real JPEG, as a gallery app would hand it over. */
    static File galleryPicture(String name) throws Exception {
        // A 64 by 48 landscape picture; the upload test expects it served 48 wide and 64 high.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(200, 80, 40));
        g.fillRect(0, 0, 64, 48);
        g.setColor(new Color(30, 120, 200));
        g.fillOval(10, 8, 40, 30);
        g.dispose();
        // Written to the app's cache directory so that Uri.fromFile gives the app a file it can
        // read.
        File file = new File(Host.app().getCacheDir(), name + ".jpg");
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** The person picks "gallery" in the photo-source dialog and the gallery hands back the file. */
    static void pickFromGallery(Activity activity, File picture) {
        // Relies on the photo-source chooser being the most recently shown dialog.
        android.app.Dialog chooser = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) chooser).getListView().performItemClick(null, 1, 1);
        // Choosing the gallery starts a get-content request for a result, which is popped here.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        // Delivers the file back to the activity's result handler as the gallery's successful
        // answer.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    /** The upload preview that the picked picture opens: its OK button starts the upload. */
    static void pressUploadOnThePreview(AppCompatActivity activity) {
        // The preview fragment is added asynchronously, under the "photoupload" tag in the support
        // fragment manager.
        assertTrue(Host.await(() -> activity.getSupportFragmentManager().findFragmentByTag("photoupload") != null, 5000));
        ((android.support.v4.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("photoupload"))
                .getDialog().findViewById(R.id.photoUploadOKButton).performClick();
    }

    static JSONObject photoOnBackend(String id) {
        try {
            // Reads one photo with the signed-up user's token; failures become unchecked so that
            // the call can sit inside a Host.await lambda.
            return UserContentBackend.json("GET", "photos/" + id, "token", UserContentBackend.token()).getJSONObject("photo");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void uploadABusinessPhotoAndGiveItATitle() throws Exception {
        Host.prepare();
        Host.startBackend();
        // The signed-up name is later used to pick out this upload among the business's photos.
        UserContentBackend.signUp("Paco Fotos");
        // nanoTime keeps file names and titles unique, since the backend keeps its data across
        // tests in the JVM.
        File picture = galleryPicture("pizza" + System.nanoTime());
        String title = "Horno de lena " + System.nanoTime();

        BusinessDetailActivity detail = Host.launch(BusinessDetailActivity.class,
                new Intent(Host.app(), BusinessDetailActivity.class)
                        .putExtra("com.wellano.android.solomo.BUSINESS_ID", "5003"));
        TextView name = detail.findViewById(R.id.business_detail_nameTextView);
        // The menu is used only after the business detail has loaded.
        assertTrue(Host.await(() -> "Pizzería Napoli".equals(name.getText().toString()), 10000));

        shadowOf(detail).clickMenuItem(R.id.action_picture);
        pickFromGallery(detail, picture);
        pressUploadOnThePreview(detail);

        // when the upload is done, the screen offers to add a text to the photo
        assertTrue(Host.await(() -> detail.getFragmentManager().findFragmentByTag("phototext") != null, 20000));
        // Unlike the upload preview, the text dialog sits in the platform fragment manager.
        AlertDialog addText = (AlertDialog) ((DialogFragment) detail.getFragmentManager().findFragmentByTag("phototext")).getDialog();
        ((EditText) addText.findViewById(R.id.photoTextLine1EditText)).setText(title);
        // The title is sent in the background, so it is checked by polling the backend below.
        addText.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        JSONArray photos = UserContentBackend.json("GET", "business/showdetail/5003", "token", UserContentBackend.token())
                .getJSONObject("business").getJSONArray("photos");
        JSONObject mine = null;
        // Keeps the last photo from this user if several match.
        for (int i = 0; i < photos.length(); i++) {
            if (photos.getJSONObject(i).optString("source_name").equals("Paco Fotos")) {
                mine = photos.getJSONObject(i);
            }
        }
        assertNotNull(photos.toString(), mine);
        assertEquals("b", mine.getString("input_type"));
        // Downloads the served image to check its dimensions.
        BufferedImage served = ImageIO.read(new URL(mine.getString("img_link")));
        // a JPEG of the picture (the app turns a landscape picture without orientation data upright)
        assertEquals(48, served.getWidth());
        assertEquals(64, served.getHeight());
        String photoId = mine.getString("id");
        // Polls until the title reaches the backend.
        assertTrue(Host.await(() -> title.equals(photoOnBackend(photoId).optString("title")), 10000));
        assertTrue(Host.sCrashes.isEmpty());
    }

    @Test
    public void addAPhotoToAnExperience() throws Exception {
        Host.prepare();
        Host.startBackend();
        UserContentBackend.signUp("Eva Experiencias");
        ExperiencePhotoListActivity photos = Host.launch(ExperiencePhotoListActivity.class,
                new Intent(Host.app(), ExperiencePhotoListActivity.class).putExtra("experienceId", "7202"));
        RecyclerView grid = photos.findViewById(R.id.list);
        // photoCells is -1 until the adapter is set, so this waits for a loaded grid that shows
        // only the placeholder.
        assertTrue(Host.await(() -> photoCells(grid) == 0, 10000));
        shadowOf(photos).clickMenuItem(R.id.action_picture);
        pickFromGallery(photos, galleryPicture("mezcal" + System.nanoTime()));
        pressUploadOnThePreview(photos);

        // the grid reloads with the new photo, which the experience now has
        assertTrue(Host.await(() -> photoCells(grid) == 1, 20000));
        // The experience's photo list is read without a token.
        JSONArray onBackend = UserContentBackend.json("GET", "experiences/7202/photos").getJSONArray("collection");
        assertEquals(1, onBackend.length());
        assertEquals("Eva Experiencias", onBackend.getJSONObject(0).getJSONObject("poster").getString("name"));
        assertTrue(Host.sCrashes.isEmpty());
    }

    @Test
    public void myPhotosOpenToDetailWhereOneIsLikedAndFlaggedAndTheOtherDeleted() throws Exception {
        Host.prepare();
        Host.startBackend();
        UserContentBackend.signUp("Olga Galeria");
        // Both photos are uploaded straight to the backend before any screen opens, so the profile
        // counts them when it loads.
        String first = UserContentBackend.uploadPhoto(galleryPicture("uno" + System.nanoTime()), "5004");
        String second = UserContentBackend.uploadPhoto(galleryPicture("dos" + System.nanoTime()), "5004");

        NewHomeActivity home = Host.launch(NewHomeActivity.class, new Intent(Host.app(), NewHomeActivity.class));
        home.findViewById(R.id.tab_profile).performClick();
        // The label carries the photo count, so "(2)" shows that both uploads are counted.
        String myPhotos = Host.app().getString(R.string.profile_my_photos) + " (2)";
        assertTrue(Host.await(() -> {
            ListView shown = home.findViewById(R.id.profileList);
            // The list may not exist or be filled yet; position 2 must hold the my-photos label.
            return shown != null && shown.getCount() > 2 && myPhotos.equals(shown.getItemAtPosition(2));
        }, 10000));
        ListView entries = home.findViewById(R.id.profileList);
        entries.performItemClick(null, 2, 2);
        UserCreationsListActivity mine = (UserCreationsListActivity) Host.launch(Host.nextActivity());
        ListView list = mine.findViewById(android.R.id.list);
        // countPhotos leaves out header and footer rows.
        assertEquals(2, countPhotos(list));

        // open the first photo: like it, then flag it
        int firstAt = positionOf(list, first);
        // A row view is built for the click because the list may not have laid that row out.
        list.performItemClick(list.getAdapter().getView(firstAt, null, list), firstAt, firstAt);
        PhotoDetailActivity detail = (PhotoDetailActivity) Host.launch(Host.nextActivity());
        View like = detail.findViewById(R.id.action_like);
        assertTrue(Host.await(() -> like.getVisibility() == View.VISIBLE, 10000));
        like.performClick();
        TextView likes = detail.findViewById(R.id.like_count);
        assertTrue(Host.await(() -> "1".equals(likes.getText().toString()), 10000));
        // The like is also recorded on the backend.
        assertEquals(1, photoOnBackend(first).getInt("likes"));

        // Flagging asks for confirmation, which the positive button gives.
        shadowOf(detail).clickMenuItem(R.id.action_flag);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A confirmed flag closes the detail and shows the flag toast.
        assertTrue(Host.await(detail::isFinishing, 10000));
        assertEquals(Host.app().getString(R.string.flag_toast), ShadowToast.getTextOfLatestToast());

        // delete the second one from the list's context menu
        int secondAt = positionOf(list, second);
        // No long press happens, so the context menu info for the second photo's position is built
        // by hand.
        ContextMenu.ContextMenuInfo pressed = new AdapterView.AdapterContextMenuInfo(null, secondAt, secondAt);
        // Activity passes a FEATURE_CONTEXT_MENU selection to onContextItemSelected, which reads
        // the pressed position from getMenuInfo.
        mine.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.menu_item_delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return pressed;
            }
        });
        assertTrue(Host.await(() -> countPhotos(list) == 1, 10000));
        // After deletion the backend answers "false" for that photo.
        assertEquals("false", UserContentBackend.json("GET", "photos/" + second, "token", UserContentBackend.token()).getString("success"));
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** Photo cells in a photo grid (an empty grid shows one placeholder cell). */
    private static int photoCells(RecyclerView grid) {
        RecyclerView.Adapter<?> adapter = grid.getAdapter();
        if (adapter == null) {
            return -1;
        }
        int count = adapter.getItemCount();
        // A single item whose view holder is ViewHolderEmpty is the placeholder: count 1 with that
        // holder gives 0, and count 1 with any other holder gives 1.
        boolean placeholder = count == 1 && adapter.createViewHolder(grid, adapter.getItemViewType(0))
                instanceof BusinessPhotosAdapter.ViewHolderEmpty;
        return placeholder ? 0 : count;
    }

    private static int countPhotos(ListView list) {
        // An adapter count of 3 with one header and no footer gives 2 photos.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static int positionOf(ListView list, String photoId) {
        // Adapter positions include headers, so the index found matches the positions that
        // performItemClick and the context menu use.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ModelActivity && photoId.equals(((ModelActivity) item).getId())) {
                return i;
            }
        }
        // Fails the test, naming the missing photo id.
        throw new AssertionError("photo " + photoId + " not listed");
    }
}
