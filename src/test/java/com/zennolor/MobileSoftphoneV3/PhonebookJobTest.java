package com.zennolor.MobileSoftphoneV3;

import static com.zennolor.MobileSoftphoneV3.AppUnderTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.portsip.PortSipSdk;
import com.zennolor.MobileSoftphoneV3.contacts.AppContactActivity;
import com.zennolor.MobileSoftphoneV3.contacts.AppContactEditActivity;
import com.zennolor.MobileSoftphoneV3.data.AppContactDataDBAdapter;
import com.zennolor.MobileSoftphoneV3.data.SearchContactHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.PbxServer;
import standin.SoftphoneServer;

@RunWith(RobolectricTestRunner.class)
public class PhonebookJobTest {

    @Test
    public void addedContactsSurviveExportAndReplaceAndAreCalledFromFavoritesAndNamedInHistory() throws Exception {
        newDevice();
        PbxServer pbx = new PbxServer(0, "MPR1", "101", "102");
        pbx.start();
        SoftphoneServer server = new SoftphoneServer(0);
        server.start();
        try {
            account(pbx, server);
            ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = mainController.get();
            assertTrue(waitFor(() -> app().getRegisterState() == 2));

            main.findViewById(R.id.navigation).findViewById(R.id.navigation_contacts).performClick();
            idle();
            addContact(mainController, "Alice", "Smith", true, "0311112222", "102");
            addContact(mainController, "Bob", "Jones", false, "0322223333");
            RecyclerView list = main.findViewById(R.id.vlAppContacts);
            assertEquals(2, list.getAdapter().getItemCount());

            SearchContactHelper search = new SearchContactHelper(app());
            long alice = search.searchAppContactIdEqualTo("03-1111-2222");
            assertEquals("Alice Smith", search.getAppContactName(alice));
            assertTrue(new File(app().getFilesDir(), "CONTACT_" + alice + ".png").exists());

            // Export: the more menu, a password of at least 8 characters, then the share sheet.
            main.findViewById(R.id.moreMenuAppContactButton).performClick();
            idle();
            ListView menu = findListView(shadowOf(app()).getLatestPopupWindow().getContentView());
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == R.id.app_contact_export) {
                    menu.performItemClick(null, i, i);
                }
            }
            idle();
            AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
            findEditText(password.getWindow().getDecorView()).setText("secret-123");
            password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            Intent share = startedForResult(main, Intent.ACTION_SEND);
            Uri zip = share.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("application/zip", share.getType());

            // The user shares the zip to this app: Replace, with the password typed in.
            ResolveInfo target = app().getPackageManager().queryIntentActivities(share, 0).get(0);
            share.setClassName(app(), target.activityInfo.name);
            ActivityController<ImportCsvActivity> importer = Robolectric.buildActivity(ImportCsvActivity.class, share).setup();
            AlertDialog unzip = (AlertDialog) ShadowDialog.getLatestDialog();
            findEditText(unzip.getWindow().getDecorView()).setText("secret-123");
            unzip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            Button end = importer.get().findViewById(R.id.buttonEnd);
            assertTrue(waitFor(() -> end.getText().toString().equals(app().getString(R.string.import_csv_close))));
            end.performClick();
            importer.pause().stop().destroy();
            Intent back = shadowOf(importer.get()).getNextStartedActivity();
            mainController.pause().stop().destroy();
            mainController = Robolectric.buildActivity(MainActivity.class, back).setup();
            main = mainController.get();
            idle();
            list = main.findViewById(R.id.vlAppContacts);
            assertEquals(2, list.getAdapter().getItemCount());
            search = new SearchContactHelper(app());
            assertEquals("Bob Jones", search.getAppContactName(search.searchAppContactIdEqualTo("0322223333")));
            alice = search.searchAppContactIdEqualTo("102");
            assertEquals("Alice Smith", search.getAppContactName(alice));
            assertEquals(5, new AppContactDataDBAdapter(app()).open().getCount());

            // Alice's 102 goes to favorite slot 1 from her contact screen.
            idle();
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            Intent view = shadowOf(main).getNextStartedActivity();
            AppContactActivity contact = Robolectric.buildActivity(AppContactActivity.class, view).setup().get();
            ListView numbers = contact.findViewById(R.id.lvContactInfo);
            numbers.performItemClick(null, 1, 1);
            idle();
            pickItem(app().getString(R.string.favorites_add_to_favorites));
            RecyclerView slots = ShadowDialog.getLatestDialog().findViewById(R.id.vlSelectFavoriteDlg_Favorites);
            idle();
            slots.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.llFavoritesLine).performClick();
            idle();
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();

            // The favorites tab calls it; 102 answers, then hangs up.
            List<long[]> answered = new ArrayList<>();
            PortSipSdk far = farEnd(pbx, answered);
            main.findViewById(R.id.navigation).findViewById(R.id.navigation_favorites).performClick();
            idle();
            RecyclerView favorites = main.findViewById(R.id.vlFavorites);
            idle();
            favorites.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.llFavoritesLine).performClick();
            idle();
            pickItem(app().getString(R.string.audiocall));
            assertTrue(waitFor(() -> app().isTalking()));
            far.hangUp(answered.get(0)[0]);
            assertTrue(waitFor(() -> !app().existSession()));
            far.unInitialize();

            main.findViewById(R.id.navigation).findViewById(R.id.navigation_calllog).performClick();
            idle();
            main.findViewById(R.id.outgoingButton).performClick();
            idle();
            RecyclerView history = main.findViewById(R.id.lvHistory);
            assertEquals(1, history.getAdapter().getItemCount());
            idle();
            View row = history.findViewHolderForAdapterPosition(0).itemView;
            assertEquals("Alice Smith", ((TextView) row.findViewById(R.id.tvContacts)).getText().toString());
            assertEquals("102", ((TextView) row.findViewById(R.id.tvNumber)).getText().toString());
        } finally {
            pbx.stop();
            server.stop();
        }
    }

    /** Opens the edit screen from the contacts tab, fills it in as a user does and taps Done. */
    private static void addContact(ActivityController<MainActivity> mainController, String first, String last,
                                   boolean photo, String... numbers) throws Exception {
        MainActivity main = mainController.get();
        main.findViewById(R.id.addAppContactButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        mainController.pause();
        ActivityController<AppContactEditActivity> controller = Robolectric.buildActivity(AppContactEditActivity.class, intent).setup();
        AppContactEditActivity edit = controller.get();
        ((EditText) edit.findViewById(R.id.etFirstName)).setText(first);
        ((EditText) edit.findViewById(R.id.etLastName)).setText(last);
        int[] fields = {R.id.etPhoneNo1, R.id.etPhoneNo2, R.id.etPhoneNo3};
        for (int i = 0; i < numbers.length; i++) {
            ((EditText) edit.findViewById(fields[i])).setText(numbers[i]);
        }
        ((EditText) edit.findViewById(R.id.etEmail1)).setText(first.toLowerCase() + "@example.org");
        if (photo) {
            edit.findViewById(R.id.fab).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            Intent camera = startedForResult(edit, MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app writes its picture to the given address, then answers RESULT_OK.
            byte[] jpeg = cameraPicture();
            shadowOf(edit.getContentResolver()).registerInputStreamSupplier(
                    (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), () -> new ByteArrayInputStream(jpeg));
            shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
        }
        assertTrue(shadowOf(edit).clickMenuItem(R.id.action_done));
        assertTrue(edit.isFinishing());
        controller.pause().stop().destroy();
        mainController.resume();
        idle();
    }

    /** The activity started for a result with this action (the record is kept for the whole app). */
    static Intent startedForResult(Activity activity, String action) {
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (action.equals(next.intent.getAction())) {
                return next.intent;
            }
        }
        throw new AssertionError("nothing started for " + action);
    }

    static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findListView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static byte[] cameraPicture() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = File.createTempFile("camera", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }
}
