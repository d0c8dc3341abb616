/*
 * Runs phonebook work end to end through the screens. The first test adds contacts with and
 * without a camera picture and exports all of them to an AES-encrypted zip. It imports that zip
 * back through ImportCsvActivity to replace the phonebook, saves a number to a favorite slot,
 * calls it from the favorites tab to a far-end SDK and finds the named call in history. A second
 * test imports a plain CSV whose last line ends in an empty column. Unqualified helpers such as
 * newDevice, app, tab, tap, press and pickItem come from the static import of AppUnderTest.
 */
package com.zennolor.MobileSoftphoneV3;

import static com.zennolor.MobileSoftphoneV3.AppUnderTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.portsip.PortSipSdk;
import com.zennolor.MobileSoftphoneV3.contacts.AppContactActivity;
import com.zennolor.MobileSoftphoneV3.contacts.AppContactEditActivity;
import com.zennolor.MobileSoftphoneV3.data.AppContactDataDBAdapter;
import com.zennolor.MobileSoftphoneV3.data.SearchContactHelper;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhonebookJobTest {

    /**
     * Stays null in the CSV test, which needs no servers, and stop checks for that.
     */
    private PbxRig rig;

    @After
    public void stop() {
        if (rig != null) {
            rig.close();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures are decoded as a device decodes them
    public void addedContactsSurviveExportAndReplaceAndAreCalledFromFavoritesAndNamedInHistory() throws Exception {
        newDevice();
        rig = new PbxRig("MPR1", "101");
        // Licensed, with the microphone granted and registered as 101, so the favorites call later
        // can reach extension 102.
        ActivityController<MainActivity> controller = rig.registeredMain();
        MainActivity main = controller.get();
        tab(main, R.id.navigation_contacts);
        // Alice gets two numbers: a landline and extension 102, which the favorite slot and the
        // history row use later.
        addContact(controller, "Alice", "Smith", cameraPicture(), "0311112222", "102");
        // Bob's camera answers OK but has written nothing; he is saved all the same.
        addContact(controller, "Bob", "Jones", new byte[0], "0322223333");
        // Both contacts are listed, Bob included despite his empty picture.
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.vlAppContacts)).getAdapter().getItemCount());
        SearchContactHelper search = new SearchContactHelper(app());
        // The lookup is given hyphens yet finds Alice, who was saved as 0311112222.
        long alice = search.searchAppContactIdEqualTo("03-1111-2222");
        assertEquals("Alice Smith", search.getAppContactName(alice));
        // Her picture is saved in the files directory as CONTACT_<id>.png, using the id just
        // found.
        assertTrue(new File(app().getFilesDir(), "CONTACT_" + alice + ".png").exists());

        // Export: the more menu, a password of 8 characters or more, then the share sheet. It holds
        // every contact, whatever the search word shows, in an AES-encrypted zip.
        ((EditText) main.findViewById(R.id.searchWord)).setText("Al");
        tap(main.findViewById(R.id.moreMenuAppContactButton));
        pickPopupItem(R.id.app_contact_export);
        typePassword("secret-123");
        Intent share = startedForResult(main, Intent.ACTION_SEND);
        assertEquals("application/zip", share.getType());
        // The zip is found from the share's stream URI, whose last path segment is the file name
        // under tmp/export in the files directory.
        File zip = new File(app().getFilesDir(),
                "tmp/export/" + ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        // Only the first entry's header is checked for AES.
        assertEquals(Zip4jConstants.ENC_METHOD_AES, ((FileHeader) new ZipFile(zip).getFileHeaders().get(0)).getEncryptionMethod());

        // The user shares it to this app, types the password and replaces the phonebook; a wrong
        // password is told as such.
        share.setClassName(app(), app().getPackageManager().queryIntentActivities(share, 0).get(0).activityInfo.name);
        // This first import only checks the wrong-password message, and a second import activity
        // is built for the real run.
        Robolectric.buildActivity(ImportCsvActivity.class, share).setup();
        typePassword("wrong-pass");
        assertEquals(app().getString(R.string.csv_message_error_password),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ActivityController<ImportCsvActivity> importer = Robolectric.buildActivity(ImportCsvActivity.class, share).setup();
        typePassword("secret-123");
        press(AlertDialog.BUTTON_NEUTRAL);
        press(AlertDialog.BUTTON_POSITIVE);
        Button end = importer.get().findViewById(R.id.buttonEnd);
        // The end button's text turning into the close string is the completion signal the test
        // polls for.
        PbxRig.waitFor(() -> end.getText().toString().equals(app().getString(R.string.import_csv_close)));
        tap(end);
        // Both activities go through pause, stop and destroy before the main screen is rebuilt
        // from the intent the importer started.
        importer.pause().stop().destroy();
        controller.pause().stop().destroy();
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(importer.get()).getNextStartedActivity()).setup().get();
        idle();
        RecyclerView contacts = main.findViewById(R.id.vlAppContacts);
        // Still two contacts after the import, so the import replaced the phonebook and did not
        // append to it.
        assertEquals(2, contacts.getAdapter().getItemCount());
        assertEquals("Bob Jones", search.getAppContactName(search.searchAppContactIdEqualTo("0322223333")));
        assertEquals("Alice Smith", search.getAppContactName(search.searchAppContactIdEqualTo("102")));
        // Five matches Alice's two numbers and email plus Bob's number and email.
        assertEquals(5, new AppContactDataDBAdapter(app()).open().getCount());

        // Alice's 102 goes to favorite slot 1 from her screen, and the favorites tab calls it.
        tap(row(contacts, 0));
        AppContactActivity contact = Robolectric.buildActivity(AppContactActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((ListView) contact.findViewById(R.id.lvContactInfo)).performItemClick(null, 1, 1);
        idle();
        pickItem(R.string.favorites_add_to_favorites);
        // Index 0 of the dialog's slot list is the first slot.
        tapSlot(ShadowDialog.getLatestDialog().findViewById(R.id.vlSelectFavoriteDlg_Favorites), 0);
        press(AlertDialog.BUTTON_POSITIVE);
        PbxRig.Events events = new PbxRig.Events();
        // The far end registers as 102 only after the favorite is saved, and its events drive the
        // answer and the hang-up.
        PortSipSdk far = rig.farEnd("102", events);
        tab(main, R.id.navigation_favorites);
        tapSlot(main.findViewById(R.id.vlFavorites), 0);
        pickItem(R.string.audiocall);
        // The app places the call from the slot, and the far end stores the incoming session id
        // used below.
        PbxRig.waitFor(() -> events.has("incoming"));
        far.answerCall(events.session, false);
        PbxRig.waitFor(() -> app().isTalking());
        far.hangUp(events.session);
        // existSession turns false once the far end's hang-up reaches the app.
        PbxRig.waitFor(() -> !app().existSession());
        // Released here because the rig's close only uninitializes the app's SDK.
        far.unInitialize();

        tab(main, R.id.navigation_calllog);
        // The outgoing filter leaves only the one call just made.
        tap(main.findViewById(R.id.outgoingButton));
        RecyclerView history = main.findViewById(R.id.lvHistory);
        assertEquals(1, history.getAdapter().getItemCount());
        // The row shows the contact name found for 102, with the number in its own field.
        assertEquals("Alice Smith", text(row(history, 0), R.id.tvContacts));
        assertEquals("102", text(row(history, 0), R.id.tvNumber));
    }

    @Test
    public void aCsvLineEndingInAnEmptyColumnIsImported() throws Exception {
        newDevice();
        File csv = new File(app().getCacheDir(), "phonebook.csv");
        // Header line, column line, then one contact with 14 fields: Phone Number(1) is field 7,
        // email(1) is field 13, and email(2), field 14, is empty, so the line ends in a comma.
        Files.write(csv.toPath(), ("-,MobileSoftphone,Phonebook,2\nFirstName,LastName,Description,Company,Division,Title,"
                + "Phone Number(1),Label(1),Phone Number(2),Label(2),Phone Number(3),Label(3),email(1),email(2)\n"
                + "Carol,King,,,,,0333334444,,,,,,carol@example.org,\n").getBytes(StandardCharsets.UTF_8));
        // A text/csv share of a file URI, for which no password is typed.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(csv));
        ImportCsvActivity importer = Robolectric.buildActivity(ImportCsvActivity.class, share).setup().get();
        press(AlertDialog.BUTTON_POSITIVE);
        Button end = importer.findViewById(R.id.buttonEnd);
        PbxRig.waitFor(() -> end.getText().toString().equals(app().getString(R.string.import_csv_close)));
        SearchContactHelper search = new SearchContactHelper(app());
        // The name is first and last joined by a space, found through the number from field 7.
        assertEquals("Carol King", search.getAppContactName(search.searchAppContactIdEqualTo("0333334444")));
    }

    private static void typePassword(String password) {
        // Assumes the password prompt is the latest dialog and holds an EditText found under its
        // decor view.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(password);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** Opens the edit screen from the contacts tab, fills it in as a user does and taps Done. */
    private static void addContact(ActivityController<MainActivity> main, String first, String last,
                                   byte[] picture, String... numbers) throws Exception {
        // The edit screen's intent is only recorded, so it is built by hand from the intent that
        // was started.
        main.get().findViewById(R.id.addAppContactButton).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Main is paused while the edit screen is in front and resumed afterwards, as on a device.
        main.pause();
        ActivityController<AppContactEditActivity> controller = Robolectric.buildActivity(AppContactEditActivity.class, intent).setup();
        AppContactEditActivity edit = controller.get();
        ((EditText) edit.findViewById(R.id.etFirstName)).setText(first);
        ((EditText) edit.findViewById(R.id.etLastName)).setText(last);
        // Only two phone fields exist here, so more than two numbers would index past this array.
        int[] fields = {R.id.etPhoneNo1, R.id.etPhoneNo2};
        for (int i = 0; i < numbers.length; i++) {
            ((EditText) edit.findViewById(fields[i])).setText(numbers[i]);
        }
        ((EditText) edit.findViewById(R.id.etEmail1)).setText(first.toLowerCase() + "@example.org");
        // A null picture skips the camera, while an empty array still runs it, giving the case
        // where the camera answers OK with nothing written.
        if (picture != null) {
            tap(edit.findViewById(R.id.fab));
            // Confirms the dialog that the photo button shows, before the camera intent is looked
            // for.
            press(AlertDialog.BUTTON_POSITIVE);
            // The camera app writes its picture where it was told to, then answers RESULT_OK.
            Intent camera = startedForResult(edit, MediaStore.ACTION_IMAGE_CAPTURE);
            // The phone is turned meanwhile, so the camera answers a new edit screen.
            edit = controller.recreate().get();
            // The bytes are served for the output URI named in the camera intent, on the recreated
            // screen's resolver.
            shadowOf(edit.getContentResolver()).registerInputStreamSupplier(
                    (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), () -> new ByteArrayInputStream(picture));
            // The result goes to the recreated screen, so the output URI has to survive recreation
            // for the picture to be read.
            shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
        }
        // The done item must be handled and the screen must be finishing, which is how a save is
        // observed here.
        assertTrue(shadowOf(edit).clickMenuItem(R.id.action_done));
        assertTrue(edit.isFinishing());
        controller.pause().stop().destroy();
        main.resume();
        idle();
    }

    private static byte[] cameraPicture() throws Exception {
        File file = File.createTempFile("camera", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 640x480 JPEG at quality 90, written to a temp file because ExifInterface
            // edits tags through a file path.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // Tagged as rotated by 90 degrees, so the app decodes a picture whose orientation is not
        // normal.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }
}
