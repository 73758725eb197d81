/*
 * Runs each job of MyJavaClass under Robolectric: a test starts the activity, drives it through
 * its shadow as the system would (granting permissions up front or answering the permission
 * dialog, feeding results to activities it started) and then checks the intents it started and the
 * messages that reached Main.ReceiveMsg. Those messages are read back from the log under the
 * UnitySendMessage tag, which Robolectric clears between tests, so sent() starts empty in each
 * test. Media store helpers make picture rows with real JPEG bytes for the gallery and thumbnail
 * jobs.
 */
package com.melrito.ludo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/** The plugin's jobs, run through MyJavaClass as the host starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyJavaClassTest {
    /**
     * The storage permission that the gallery and thumbnail jobs ask for.
     */
    private static final String READ = android.Manifest.permission.READ_EXTERNAL_STORAGE;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * setup() runs create, start and resume, and creation makes the activity
     * UnityPlayer.currentActivity, as the first test checks.
     */
    private static MyJavaClass start() {
        return Robolectric.buildActivity(MyJavaClass.class).setup().get();
    }

    /** What Main.ReceiveMsg received, in order. */
    private static List<String> sent() {
        // Each entry is taken to start with "Main.ReceiveMsg: "; the prefix is cut by its length,
        // not checked.
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            messages.add(item.msg.substring("Main.ReceiveMsg: ".length()));
        }
        return messages;
    }

    /**
     * Granting on the application makes the permission check pass, so the job goes on with no
     * dialog, as the last permission test checks.
     */
    private static void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Takes the chooser that the activity started, checks its title and gives the ACTION_SEND in it. */
    private static Intent sentThroughChooser(Activity activity, String title) {
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /** Takes the next activity started for result, checking its request code. */
    private static Intent nextForResult(Activity activity, int requestCode) {
        // The request code tells the jobs apart: 0 for the permission dialog, 111 for the gallery
        // pick, 112 for the camera.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    /** Answers the permission dialog that the activity started, as the system's controller does. */
    private static void answerDialog(Activity activity, int... results) {
        // The dialog is started for result with request code 0; the answer echoes the requested
        // names and carries the given results, and calling with no results sends an empty array,
        // which the permission test expects to count as refused.
        Intent dialog = nextForResult(activity, 0);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, answer);
    }

    /** Adds a file holding bytes to the device's media store and gives its URI. */
    private static Uri addToMediaStore(Context context, byte[] bytes) throws Exception {
        // The row is inserted with no values; the media store then gives it a DATA path, which
        // dataPath() reads back.
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            out.write(bytes);
        }
        return uri;
    }

    private static String dataPath(Context context, Uri uri) {
        // Reads the DATA column of the first row, the file path the gallery and thumbnail jobs are
        // expected to report.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        }
    }

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A blank bitmap compressed at quality 90; under native graphics these are real JPEG bytes
        // that decode back to the same size.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }

    /** A picker's provider, as many are, with a name column and no DATA column. */
    public static class NoDataProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DISPLAY_NAME});
            cursor.addRow(new Object[]{"board.png"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * With no package installed, starting logs nothing under KeyHash:. After installing
     * cn.appblog.example with one signature, the first entry must equal Base64 of the SHA-1 of
     * that signature's bytes; Base64.DEFAULT ends with a newline, so the logged text must carry it
     * too.
     */
    @Test
    public void startLogsKeyHashOnlyWhenThePackageIsInstalled() throws Exception {
        MyJavaClass activity = start();
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(ShadowLog.getLogsForTag("KeyHash:").isEmpty());

        Signature signature = new Signature(new byte[]{1, 2, 3, 4});
        PackageInfo info = new PackageInfo();
        info.packageName = "cn.appblog.example";
        info.signatures = new Signature[]{signature};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        start();
        String digest = Base64.encodeToString(
                MessageDigest.getInstance("SHA-1").digest(signature.toByteArray()), Base64.DEFAULT);
        assertEquals(digest, ShadowLog.getLogsForTag("KeyHash:").get(0).msg);
    }

    /**
     * The app's message permission must have signature protection, be requested by the app itself,
     * and the launcher entry must resolve to MyJavaClass.
     */
    @Test
    public void manifestDeclaresOwnMessagePermissionAndLaunchesMyJavaClass() throws Exception {
        PackageManager pm = start().getPackageManager();
        PermissionInfo permission = pm.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, permission.getProtection());
        PackageInfo own = pm.getPackageInfo("com.melrito.ludo", PackageManager.GET_PERMISSIONS);
        assertTrue(List.of(own.requestedPermissions).contains(Manifest.permission.C2D_MESSAGE));
        assertEquals(MyJavaClass.class.getName(),
                pm.getLaunchIntentForPackage("com.melrito.ludo").getComponent().getClassName());
    }

    @Test
    public void galleryPickSendsPickedPathOnlyWhenOkAndFailsWhenRefused() throws Exception {
        MyJavaClass activity = start();
        Uri picked = addToMediaStore(activity, jpeg(8, 8));
        int level = Build.VERSION.SDK_INT;
        // SDK_INT is forced to M for the first call only; the finally restores it because the
        // field is static and would otherwise stay changed for the rest of the run.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            activity.startPhoto("unused");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
        }
        // A refusal sends only PermissionFail and starts no pick.
        answerDialog(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(List.of("PermissionFail"), sent());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        grant(READ);
        activity.startPhoto("unused");
        Intent pick = nextForResult(activity, 111);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // A granted pick answered with RESULT_OK sends the picked file's DATA path, then
        // PermissionEnd.
        assertEquals(List.of("PermissionFail", dataPath(activity, picked), "PermissionEnd"), sent());

        activity.startPhoto("unused");
        // A cancelled pick sends nothing, so the count stays at three.
        shadowOf(activity).receiveResult(nextForResult(activity, 111), Activity.RESULT_CANCELED, null);
        assertEquals(3, sent().size());

        Robolectric.setupContentProvider(NoDataProvider.class, "picker");
        activity.startPhoto("unused");
        shadowOf(activity).receiveResult(nextForResult(activity, 111), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://picker/images/7")));
        // Entries four and five, sent after the pick from the provider with no DATA column.
        assertEquals(List.of("/images/7", "PermissionEnd"), sent().subList(3, 5));
    }

    @Test
    public void cameraPhotoIsWrittenAsJpegInANewFolder() throws Exception {
        MyJavaClass activity = start();
        grant(android.Manifest.permission.CAMERA);
        String folder = tmp.getRoot() + "/new/photos/";
        activity.startCamera(folder);
        Intent capture = nextForResult(activity, 112);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        List<String> sent = sent();
        assertEquals(2, sent.size());
        assertTrue(sent.get(0), sent.get(0).matches(java.util.regex.Pattern.quote(folder) + "\\d{14}\\.JPEG"));
        byte[] written = Files.readAllBytes(new File(sent.get(0)).toPath());
        assertEquals((byte) 0xFF, written[0]);
        assertEquals((byte) 0xD8, written[1]);
        assertEquals(40, BitmapFactory.decodeByteArray(written, 0, written.length).getWidth());
        assertEquals("PermissionEnd", sent.get(1));
    }

    @Test
    public void thumbnailsOfEveryDecodableImageOnceGrantedThenEnd() throws Exception {
        MyJavaClass activity = start();
        String first = dataPath(activity, addToMediaStore(activity, jpeg(300, 200)));
        addToMediaStore(activity, "no image".getBytes());
        String second = dataPath(activity, addToMediaStore(activity, jpeg(50, 80)));
        String out = tmp.getRoot() + "/thumbs";
        activity.onGetAllPhonePicture(out);
        answerDialog(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(List.of("PermissionFail"), sent());

        grant(READ);
        activity.onGetAllPhonePicture(out);
        // The thumbnail path is the output folder plus the source's last path segment with its
        // slash; a source ending in "/x.jpg" gives out + "/x.jpg".
        String firstThumb = out + first.substring(first.lastIndexOf('/'));
        String secondThumb = out + second.substring(second.lastIndexOf('/'));
        assertEquals(List.of("PermissionFail", firstThumb, secondThumb, "PermissionEnd"), sent());
        assertEquals(2, new File(out).list().length);
        for (String thumb : List.of(firstThumb, secondThumb)) {
            Bitmap bitmap = BitmapFactory.decodeFile(thumb);
            assertEquals(100, bitmap.getWidth());
            assertEquals(100, bitmap.getHeight());
        }
    }

    @Test
    public void permissionStepAnswersAtOnceOrThroughTheDialog() {
        MyJavaClass activity = start();
        List<Boolean> answers = new ArrayList<>();
        MyJavaClass.PermissionsResult record = new MyJavaClass.PermissionsResult() {
            @Override
            public int callBackFunc(boolean result) {
                answers.add(result);
                return 1;
            }
        };
        String camera = android.Manifest.permission.CAMERA;

        // Even with a rationale to show, a dialog is started and the callback waits for its
        // answer.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        activity.requestReadExternalPermission(camera, record);
        assertTrue(answers.isEmpty());
        answerDialog(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(List.of(false), answers);

        activity.requestReadExternalPermission(READ, record);
        // Still one answer: without the permission the callback waits for the dialog.
        assertEquals(1, answers.size());
        answerDialog(activity, PackageManager.PERMISSION_GRANTED);
        activity.requestReadExternalPermission(READ, record);
        answerDialog(activity);
        assertEquals(List.of(false, true, false), answers);

        grant(READ);
        activity.requestReadExternalPermission(READ, record);
        assertEquals(List.of(false, true, false, true), answers);
        assertNull(MyJavaClass.mPermissionsResult);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void androidVersionIsTheRunningApiLevel() {
        start();
        assertEquals(Build.VERSION.SDK_INT, MyJavaClass.GetAndroidVersion());
    }

    @Test
    public void whatsAppSendTypeFollowsWhatIsGiven() {
        MyJavaClass activity = start();
        activity.SendToWhatsApp("hello", "");
        Intent text = nextStarted(activity);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("com.whatsapp", text.getPackage());
        assertEquals("text/plain", text.getType());
        assertEquals("hello", text.getStringExtra(Intent.EXTRA_TEXT));

        activity.SendToWhatsApp("", "file:///sdcard/a.png");
        Intent image = nextStarted(activity);
        assertEquals("image/*", image.getType());
        assertEquals(Uri.parse("file:///sdcard/a.png"), image.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.SendToWhatsApp("hello", "file:///sdcard/a.png");
        assertEquals("*/*", nextStarted(activity).getType());
    }

    @Test
    public void clipboardHoldsPlainTextLabelledData() {
        MyJavaClass activity = start();
        activity.CopyToClipboard("code 42");
        ClipData clip = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("data", clip.getDescription().getLabel());
        assertTrue(clip.getDescription().hasMimeType("text/plain"));
        assertEquals("code 42", clip.getItemAt(0).getText());
    }

    @Test
    public void packageCheckGivesOneOnlyForInstalledPackages() {
        MyJavaClass activity = start();
        assertEquals(1, activity.isAppInstall("com.melrito.ludo"));
        assertEquals(0, activity.isAppInstall("com.whatsapp"));
    }

    @Test
    public void textShareOpensChooserTitledYezzLudo() {
        MyJavaClass activity = start();
        activity.shareText("join me");
        Intent send = sentThroughChooser(activity, "Yezz Ludo");
        assertEquals("text/plain", send.getType());
        assertEquals("join me", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void imageShareOpensChooserWithTheGivenTitle() {
        MyJavaClass activity = start();
        activity.shareImage("file:///sdcard/board.png", "Share board");
        Intent send = sentThroughChooser(activity, "Share board");
        assertEquals("image/png", send.getType());
        assertEquals(Uri.parse("file:///sdcard/board.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
