package com.caldevio.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.android.camera.CropImage;
import com.caldevio.KaDaApplication;

import java.io.File;
import java.util.UUID;

/**
 * Starts the screens of the avatar flow. The results come back to the activity's
 * onActivityResult: 10000 after the camera, 10001 with the picked picture as data, 10003 after
 * the crop screen has written the square picture.
 */
public class CameraUtils {

    public static final int REQUEST_CODE_CAPTURE = 10000;
    public static final int REQUEST_CODE_PHOTO_LIBRARY = 10001;
    public static final int REQUEST_CODE_CROP = 10003;

    /**
     * Opens the camera app, which writes the photo to output.
     */
    public static void openCapture(Activity activity, Uri output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        start(activity, intent, REQUEST_CODE_CAPTURE, "无法打开相机");
    }

    /**
     * Opens the gallery to pick one picture.
     */
    public static void openPhotoLibrary(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        start(activity, intent, REQUEST_CODE_PHOTO_LIBRARY, "无法打开相册");
    }

    /**
     * Crops the camera photo; the square picture replaces the photo at the same Uri.
     */
    public static void startCropImageActivityForCamera(Activity activity, Uri source) {
        startCrop(activity, source, source);
    }

    /**
     * Crops a picked picture into a new file in the headImage temp folder (emptied first) and
     * returns that file's Uri, where the square picture will be.
     */
    public static Uri startCropImageActivityForPicture(Activity activity, Uri source) {
        String dir = KaDaApplication.getTmpCachePath() + File.separator + "headImage";
        FileUtils.makeDirIfNoExist(dir);
        FileUtils.deleteFolderFile(dir, false);
        Uri output = Uri.fromFile(new File(dir, UUID.randomUUID().toString() + ".jpg"));
        startCrop(activity, source, output);
        return output;
    }

    private static void startCrop(Activity activity, Uri source, Uri output) {
        Intent intent = new Intent(activity, CropImage.class);
        intent.setData(source);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        start(activity, intent, REQUEST_CODE_CROP, "无法裁剪图片");
    }

    private static void start(Activity activity, Intent intent, int requestCode, String failText) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, failText, Toast.LENGTH_SHORT).show();
        }
    }
}
