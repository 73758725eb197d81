/*
 * A Unity activity that gives Unity code native Android helpers: picking a gallery image, taking a
 * camera photo, saving thumbnails of every device image, sharing text and images, copying to the
 * clipboard and checking for installed packages. Results go back to Unity as strings through
 * UnitySendMessage to method ReceiveMsg on object Main. File paths come first, then the marker
 * PermissionEnd, or PermissionFail when access is refused. Activity launches use request codes 111
 * (gallery) and 112 (camera), which onActivityResult routes back. Runtime permission requests park
 * their callback in the static mPermissionsResult until onRequestPermissionsResult consumes it.
 */
package com.melrito.ludo;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyJavaClass extends UnityPlayerActivity {
    /**
     * Holds the callback waiting on the system permission dialog. It is set before
     * requestPermissions and cleared after each answer, and a second request made before the
     * answer replaces the first callback.
     */
    public static PermissionsResult mPermissionsResult;
    /**
     * Target directory for the camera photo. startCamera stores it so that parseUri2, run later
     * from onActivityResult, knows where to write.
     */
    public static String mWritePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Reads the signing certificates of a fixed package name and logs a Base64 SHA digest
            // of each. If that package is not installed, the exception is swallowed and nothing is
            // logged.
            PackageInfo info = getPackageManager().getPackageInfo(
                    "cn.appblog.example",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

    //--------------------------------- 相册-----------------------------

    //开启获取照片
    public void startPhoto(String outPath) {
        // From level 23, where runtime permissions begin, read access is asked for first; below 23
        // the picker opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestReadExternalPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionsResult() {
                @Override
                public int callBackFunc(boolean result) {
                    if (result) {
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                        photoPickerIntent.setType("image/*");
                        // Request code 111 marks the gallery pick so that onActivityResult
                        // resolves it through parseUri.
                        UnityPlayer.currentActivity.startActivityForResult(photoPickerIntent, 111);
                    } else {
                        //授权失败
                        UnityPlayer.UnitySendMessage("Main", "ReceiveMsg", "PermissionFail");
                    }
                    return 1;
                }
            });
        } else {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            UnityPlayer.currentActivity.startActivityForResult(photoPickerIntent, 111);

        }
    }

    // 开启获取相机
    public void startCamera(String outPath) {
        // Saved before any permission prompt, because the photo is written only after the camera
        // activity returns.
        mWritePath = outPath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Uses the same helper for the camera permission; despite its name, it requests
            // whatever permission string is passed.
            requestReadExternalPermission(android.Manifest.permission.CAMERA, new PermissionsResult() {
                @Override
                public int callBackFunc(boolean result) {
                    if (result) {
                        // No output URI is supplied, so the camera returns only a small bitmap in
                        // the data extra, which parseUri2 saves.
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        UnityPlayer.currentActivity.startActivityForResult(intent, 112);
                    } else {
                        UnityPlayer.UnitySendMessage("Main", "ReceiveMsg", "PermissionFail");
                    }
                    return 1;
                }
            });
        } else {
            Log.d("unity", "open c");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            UnityPlayer.currentActivity.startActivityForResult(intent, 112);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        Log.d("Unity", "return");

        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results send nothing, so in that case Unity receives neither a path
        // nor PermissionEnd.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                //回调回来的时候，content://解析
                case 111:
                    Log.d("Unity", "return");

                    // The picked file path goes first, then PermissionEnd tells Unity that the
                    // path list is complete.
                    UnityPlayer.UnitySendMessage("Main", "ReceiveMsg", parseUri(data));
                    Log.d("unity", parseUri(data));

                    //发送消息到Unity,告知传input的字符串结束
                    UnityPlayer.UnitySendMessage("Main", "ReceiveMsg", "PermissionEnd");
                    break;

                case 112:
                    Log.d("Unity", "return");

                    // parseUri2 sends the saved file path itself before PermissionEnd follows.
                    parseUri2(data);

                    //发送消息到Unity,告知传input的字符串结束
                    UnityPlayer.UnitySendMessage("Main", "ReceiveMsg", "PermissionEnd");
                    break;

            }
        }
    }

    //相机回调：把返回的缩略图保存为 JPEG
    public void parseUri2(Intent data) {

        // The thumbnail bitmap taken from the camera's data extra.
        Bitmap bitmap = (Bitmap) data.getExtras().get("data");

        // 以当前时间重新命名
        Date date = new Date(System.currentTimeMillis());
        // Names the file by the current time to the second, so the pattern yields a 14-digit name.
        // Two photos taken in the same second share a name, and the second one replaces the first.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String name = simpleDateFormat.format(date);

        File outfile = new File(mWritePath);
        if (!outfile.exists()) {
            // 创建文件夹
            outfile.mkdirs();
        }

        // Built by plain concatenation, so mWritePath must end with a separator. Otherwise the
        // file lands beside the directory, with the directory name as a prefix.
        String fullPath = mWritePath + name + ".JPEG";

        File newFile = new File(fullPath);
        // An existing file is deleted, and FileOutputStream below creates it again, so the old
        // content is replaced.
        if (newFile.exists()) {
            newFile.delete();
        } else {
            try {
                newFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try (FileOutputStream out = new FileOutputStream(newFile)) {
            // Quality is 90 of 100, and the JPEG is fully written and closed before its path is
            // reported to Unity.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();

            //拿到路径传给U3D字符串
            UnityPlayer.UnitySendMessage("Main", "ReceiveMsg", mWritePath + name + ".JPEG");

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //回调回来的时候，content://解析
    public String parseUri(Intent data) {
        // Resolves a content URI to a file path through the DATA column. If the resolver returns
        // no cursor, or no DATA value, the URI's own path is used instead.
        Uri uri = data.getData();
        String imagePath = "";
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
        if (cursor == null) {
            imagePath = uri.getPath();
        } else {
            // Reads only the first row; a single picked image gives one row.
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            imagePath = columnIndex < 0 || cursor.isNull(columnIndex) ? uri.getPath() : cursor.getString(columnIndex);
            cursor.close();
        }

        return imagePath;
    }


    //获取版本信息
    public static int GetAndroidVersion() {
        // Lets Unity query the API level directly.
        return Build.VERSION.SDK_INT;
    }

    //-------------------------------请求权限----------------
    @TargetApi(Build.VERSION_CODES.M)
    public void requestReadExternalPermission(String permission, final PermissionsResult pPermissionResult) {
        // Stored first so that onRequestPermissionsResult can find it once the dialog answers; the
        // branch that answers at once clears it again.
        mPermissionsResult = pPermissionResult;
        //如果没有授权，那么返回PERMISSION_DENIED。 如果已经授权，那么返回PERMISSION_GRANTED
        if (UnityPlayer.currentActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            //有些时候APP造成了一次PERMISSION_DENIED后，
            //APP再次请求权限的时候，会弹出一个DialogBox来解释为什么需要这个权限
            if (UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(permission)) {
                //这里在弹框的时候一般是工程师自己写
                // No rationale of its own is shown; the permission is asked for again, and the
                // parked callback gets the answer.
                UnityPlayer.currentActivity.requestPermissions(new String[]{permission}, 0);
            } else {
                // Request code 0 is the one onRequestPermissionsResult matches, and the answer
                // arrives asynchronously.
                UnityPlayer.currentActivity.requestPermissions(new String[]{permission}, 0);
            }
        } else {
            // Already granted: the callback is answered with true synchronously, before this
            // method returns.
            pPermissionResult.callBackFunc(true);
            mPermissionsResult = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                // An empty grantResults array, which happens when the request is interrupted,
                // counts as refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mPermissionsResult.callBackFunc(true);
                    mPermissionsResult = null;
                } else {
                    //弹框通知授权失败
                    mPermissionsResult.callBackFunc(false);
                    mPermissionsResult = null;
                }
                break;

        }
    }

    //-------------------------------保存相册图片缩略图 ---------
    public void onGetAllPhonePicture(String outPath) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Once the permission answer arrives, onGetPhonePicture receives it and itself reports
            // PermissionFail when it is false.
            requestReadExternalPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionsResult() {
                @Override
                public int callBackFunc(boolean result) {
                    onGetPhonePicture(result, outPath);
                    return 1;
                }
            });
        } else {
            onGetPhonePicture(true, outPath);
        }
    }

    public void onGetPhonePicture(boolean getPermission, String outPath) {
        if (getPermission) {

            ContentResolver contentResolver = getContentResolver();
            // Queries every image in external media with all columns and walks the rows one by
            // one.
            Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                    null,
                    null,
                    null);
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                // Files that fail to decode are skipped and produce no message.
                Bitmap bm = BitmapFactory.decodeFile(path);

                if (bm == null) {
                    continue;
                }

                //压缩
                Bitmap compressBitmap = Bitmap.createScaledBitmap(bm, 100, 100, true);

                File outfile = new File(outPath);
                if (!outfile.exists()) {
                    // 创建文件夹
                    outfile.mkdirs();
                }

                // The name keeps its leading slash, so /storage/emulated/0/DCIM/a.jpg gives
                // /a.jpg, appended to outPath. Paths with no slash, or with only one at index 0,
                // are skipped.
                int slashIndex = path.lastIndexOf('/');
                if (slashIndex > 0) {
                    String fileName = path.substring(slashIndex);

                    String fullPath = outPath + fileName;


                    File newFile = new File(fullPath);
                    if (newFile.exists()) {
                        newFile.delete();
                    } else {
                        try {
                            newFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    try (FileOutputStream out = new FileOutputStream(newFile)) {
                        // Written as JPEG whatever the source extension, and each path is sent to
                        // Unity as soon as its file is written.
                        compressBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        out.flush();
                        out.close();

                        //拿到路径传给U3D
                        UnityPlayer.UnitySendMessage("Main", "ReceiveMsg", outPath + fileName);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

            }
            if (cursor != null) {
                cursor.close();
            }

            //发送消息到Unity,告知传input的字符串结束
            UnityPlayer.UnitySendMessage("Main", "ReceiveMsg", "PermissionEnd");

        } else {
            //授权失败
            UnityPlayer.UnitySendMessage("Main", "ReceiveMsg", "PermissionFail");
        }

    }

    /**
     * Callback for a permission decision; every caller shown ignores the int it returns.
     */
    public abstract static class PermissionsResult {
        /** @param result true 权限获取成功，false 权限获取失败 */
        public abstract int callBackFunc(boolean result);
    }


    /**
     * 通过 WhatsApp 分享文本和/或图片
     */
    public void SendToWhatsApp(String msg, String path) {
        Log.d("ttttt","SendToWhatsApp: "+Build.VERSION.SDK_INT+"..."+path+"...."+msg);
        Intent i = new Intent(Intent.ACTION_SEND);
        // Restricts the send to a single target package instead of showing a chooser.
        i.setPackage("com.whatsapp");

        if (msg!= null && !msg.isEmpty()){
            i.putExtra(Intent.EXTRA_TEXT, msg);
            i.setType("text/plain");
        }

        if (path != null && !path.isEmpty()){
            // path is taken as a URI string as is; no file or content URI is built from it.
            Uri uri = Uri.parse(path);
            i.putExtra(Intent.EXTRA_STREAM, uri);
            i.setType("image/*");
        }


        if ( msg != null&& !msg.isEmpty() && path!= null&& !path.isEmpty()){
            i.setType("*/*");
        }

        // If the target package is not installed, startActivity throws ActivityNotFoundException,
        // and isAppInstall lets Unity check first.
        UnityPlayer.currentActivity.startActivity(i);
    }

    public void CopyToClipboard(final String txt) {
        // Posts the clipboard write to this activity's UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(CLIPBOARD_SERVICE);
                // Stored as plain text with the label data.
                ClipData clip = ClipData.newPlainText("data", txt);
                clipboard.setPrimaryClip(clip);
            }
        });
    }

    public int isAppInstall(String packageName) {
        PackageInfo packageInfo = null;
        try {
            // Flags 0 asks for no extra info, since only whether the lookup succeeds matters.
            packageInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Returns 1 when the package was found and 0 when the lookup threw.
        if (packageInfo != null) {
            return 1;
        } else {
            return 0;
        }
    }

    public void shareText(String content) {

        Log.d("Unity", "shareText...1........" + content + "Yezz Ludo");

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, content);
        // Wraps the send in a chooser with a fixed title, so the user picks the target app.
        UnityPlayer.currentActivity.startActivity(Intent.createChooser(sendIntent, "Yezz Ludo"));

        Log.d("Unity", "shareText...2........" + content + "Yezz Ludo");

    }

    public void shareImage(String path, String title) {

        // path is parsed as a URI string, and the type is always image/png whatever the file
        // holds.
        Uri imageUri = Uri.parse(path);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        UnityPlayer.currentActivity.startActivity(Intent.createChooser(shareIntent, title));

    }

}
