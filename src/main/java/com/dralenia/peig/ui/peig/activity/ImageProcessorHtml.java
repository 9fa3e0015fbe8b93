/*
 * Stores and loads images as raw byte arrays for the picture-board image interface. Stored images
 * are plain files in the app's private "imageDir" directory, which both the load and the save
 * method resolve the same way, so a name written by saveStorageImage can be read back by
 * loadStorageImage. System images come from bundled drawable resources looked up by name and
 * re-encoded as PNG bytes. Byte arrays pass through createImage and getImageData unchanged, and
 * the personal-image methods provide no images.
 */
package com.dralenia.peig.ui.peig.activity;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.dralenia.common.log.Log;
import com.dralenia.peig.pictureBoard.ImageProcessor;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ImageProcessorHtml implements  ImageProcessor<byte[]>{

    private static final String TAG = ImageProcessorHtml.class.getSimpleName();

    private final Context context;

    public ImageProcessorHtml(Context context){
        this.context = context;
    }
    @Override
    public byte[] loadStorageImage(String path) {
        byte[] bArray;
        try {
            ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
            // getDir creates the directory when it is absent; the caller's path is resolved
            // relative to it.
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File myPath = new File(directory, path);

            if (myPath.exists()) {
                // The file length is cast to int, so the buffer is sized for the whole file in one
                // read.
                int size = (int) myPath.length();
                bArray = new byte[size];
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(myPath));
                try {
                    buf.read(bArray, 0, bArray.length);
                } finally {
                    // Closing in finally releases the file handle even when the read throws.
                    buf.close();
                }
                return bArray;
            }
        }
        catch(Throwable e){
            // Any Throwable is logged and then falls through to the same null result as a missing
            // file.
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    @Override
    public byte[] loadSystemImage(String path) {
        // remove tailing extension
        String iconPath = path;
        // Both extensions are four characters long, so cutting ".png".length() strips either one:
        // "lock.jpg" becomes "lock".
        if(iconPath.endsWith(".png")|| iconPath.endsWith(".jpg")){
            iconPath = iconPath.substring(0, iconPath.length()-".png".length());
        }
        // getIdentifier returns 0 when no drawable has this name, which the branch below turns
        // into null.
        int resID = context.getResources().getIdentifier(iconPath , "drawable", context.getPackageName());
        Log.d(TAG, "For path: "+iconPath+ " gained resID: " + resID );

        if(resID==0){
            return null;
        }
        else{
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resID);
            Log.d(TAG, "Load system image has width: " + bitmap.getWidth());

            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect; the bytes are a full
            // re-encoding of the decoded bitmap.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, blob);
            byte[] bitmapdata = blob.toByteArray();
            // The pixels are already copied into bitmapdata, so the bitmap's native memory can be
            // freed before returning.
            bitmap.recycle();
            return bitmapdata;
        }
    }

    @Override
    public boolean saveStorageImage(String path, byte[] image) {
        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File myPath = new File(directory,path);
        try {
            // Opening the stream truncates any existing file with the same name, so a save
            // replaces the earlier image.
            FileOutputStream fos = new FileOutputStream(myPath);
            try {
                fos.write(image);
            } finally {
                fos.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Failure is reported only through the false return and the printed stack trace.
            return false;
        }
    }

    @Override
    public byte[] getPersonal(int number) {
        throw new RuntimeException("Not supported on android here!");
    }

    @Override
    public byte[][] getRandomPersonal(int authFactorNumber, int length) {
        // Always an empty outer array, whatever counts are asked for.
        return new byte[0][0];
    }

    private BitmapDrawable toDrawable(Bitmap image){
        if(image == null){
            return null;
        }
        return new BitmapDrawable(context.getResources(), image);

    }
    @Override
    public byte[] createImage(byte[] original, int watermarkSize) {
        // watermarkSize is ignored and the same array reference is returned.
        return original;
    }

    @Override
    public byte[] getImageData(byte[] image) {
        return image;
    }
}
