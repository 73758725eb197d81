/*
 * The start: plays the Unity game's part under Robolectric and asserts nothing. It launches
 * MyJavaClass as the launcher activity, puts the given pictures into the device's media store,
 * calls every job as a game script would on UnityPlayer.currentActivity, answers the device's part
 * (permission dialog granted, the gallery with the first picture, the camera with a bitmap of it),
 * and prints what Main.ReceiveMsg received and each intent that went out. The README has its command.
 */
package com.melrito.ludo;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Native graphics makes Bitmap compress and decode real pixels, so the camera answer below carries
 * a real bitmap decoded from the first picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameExample {
    /**
     * The launched activity, read back from UnityPlayer.currentActivity; answer() drives it
     * through its shadow.
     */
    private MyJavaClass game;
    /**
     * How many UnitySendMessage log entries have been printed so far, so that each answer() prints
     * only the messages its own call added.
     */
    private int received;

    @Test
    public void play() throws Exception {
        // The pictures property must be set, or split throws NullPointerException; it holds
        // comma-separated file paths, and the first is used for the gallery, camera and share
        // answers.
        String out = System.getProperty("out");
        String[] pictures = System.getProperty("pictures").split(",");
        String text = System.getProperty("text", "Come and play");
        String packageName = System.getProperty("package", "com.whatsapp");

        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The launch intent comes from the manifest's launcher entry, and setup() runs create,
        // start and resume, so onCreate has set currentActivity before the cast.
        Intent launch = pm.getLaunchIntentForPackage("com.melrito.ludo");
        Robolectric.buildActivity(MyJavaClass.class, launch).setup();
        game = (MyJavaClass) UnityPlayer.currentActivity;
        System.out.println("launched " + launch.getComponent().getClassName()
                + ", KeyHash: logs " + ShadowLog.getLogsForTag("KeyHash:").size());

        ContentResolver resolver = game.getContentResolver();
        Uri first = null;
        // Each picture becomes a media store row named after its file and holding its bytes; first
        // keeps the URI of the first row, which the gallery pick answers with.
        for (String picture : pictures) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, Paths.get(picture).getFileName().toString());
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream stream = resolver.openOutputStream(uri)) {
                Files.copy(Paths.get(picture), stream);
            }
            first = first == null ? uri : first;
        }

        // Each job is followed by answer(), which drains what it started before the next job runs,
        // so the printed intents and messages belong to that call.
        game.startPhoto(out);
        answer("startPhoto", new Intent().setData(first));
        game.startCamera(out + "/camera/");
        // The camera result carries the bitmap under the "data" extra, where an
        // ACTION_IMAGE_CAPTURE result puts its thumbnail.
        answer("startCamera", new Intent().putExtra("data", BitmapFactory.decodeFile(pictures[0])));
        game.onGetAllPhonePicture(out + "/thumbnails");
        // A null result is enough for jobs that start nothing for result; answer() then only
        // prints the intents and messages.
        answer("onGetAllPhonePicture", null);
        System.out.println("GetAndroidVersion: " + MyJavaClass.GetAndroidVersion());
        game.SendToWhatsApp(text, "file://" + pictures[0]);
        answer("SendToWhatsApp", null);
        game.CopyToClipboard(text);
        // CopyToClipboard returns nothing, so the clip is read back from the clipboard service to
        // show what it set.
        ClipData clip = ((ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        System.out.println("CopyToClipboard: clip " + clip.getDescription().getLabel() + " = " + clip.getItemAt(0).getText());
        System.out.println("isAppInstall(" + packageName + "): " + game.isAppInstall(packageName));
        game.shareText(text);
        answer("shareText", null);
        game.shareImage("file://" + pictures[0], text);
        answer("shareImage", null);
        // Manifest here is this package's own Manifest class, not android.Manifest, so this prints
        // the package that declares the app's C2D_MESSAGE permission.
        System.out.println("C2D_MESSAGE " + Manifest.permission.C2D_MESSAGE + " declared by "
                + pm.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).packageName);
    }

    /** Grants each permission dialog, answers the app started for result, prints what went out. */
    private void answer(String call, Intent result) {
        System.out.println(call + ":");
        ShadowActivity shadow = shadowOf(game);
        // Granting a permission can make the job start its own activity at once, so the loop keeps
        // taking started-for-result intents until none is left; one call thus answers the dialog
        // and then the gallery or camera.
        for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null; ) {
            // A permission dialog is answered as the system would: the requested names echoed back
            // with a single PERMISSION_GRANTED result.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                String[] names = started.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                shadow.receiveResult(started.intent, MyJavaClass.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
            } else {
                // Any other activity gets RESULT_OK with the given result, which may be null.
                shadow.receiveResult(started.intent, MyJavaClass.RESULT_OK, result);
            }
        }
        List<String> intents = new ArrayList<>();
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) {
            // Each intent goes to the front of the list, so the printed order is the reverse of
            // the order they are taken in.
            intents.add(0, "  intent " + describe(intent));
        }
        intents.forEach(System.out::println);
        // The log holds every entry of the run, and received skips those already printed.
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("UnitySendMessage");
        for (; received < messages.size(); received++) {
            System.out.println("  " + messages.get(received).msg);
        }
    }

    /**
     * Prints action, type, package, then every extra; a nested Intent, as in a chooser's
     * EXTRA_INTENT, is described recursively in brackets, and a String[] goes through
     * Arrays.toString so its items show rather than an array reference; no extras gives an empty
     * loop.
     */
    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getAction() + " type=" + intent.getType() + " package=" + intent.getPackage());
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? List.<String>of() : extras.keySet()) {
            Object value = extras.get(key);
            text.append(' ').append(key).append('=').append(value instanceof Intent ? "[" + describe((Intent) value) + "]"
                    : value instanceof String[] ? Arrays.toString((String[]) value) : value);
        }
        return text.toString();
    }
}
