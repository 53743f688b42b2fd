/*
 * Lets Unity code pick an image from the device gallery and then fetch its bytes in a second call.
 * LoadImageFromAlbum starts a GET_CONTENT request and hooks the activity's result callback. On a
 * result it measures the image. An image above 640*640 pixels is downsampled and re-encoded to PNG
 * in memory, and a smaller one is left as the raw file. Width, height and byte size are sent back
 * to a named GameObject as JSON. The caller then allocates an array of at least that size and
 * passes it to CollectImageData. That method copies the PNG bytes or streams the raw file from the
 * remembered URI. All state is held in static fields and is replaced by each pick.
 */
package com.renratia.blocks.nativebridge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;

import com.renratia.activity.ActivityObserver;
import com.renratia.activity.ObservableActivity;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ImagePicker {

  /**
   * The callback compares against this code, so results for other requests leave the stored state
   * untouched.
   */
  private static final int kPickPhotoRequestCode = 100;

  /**
   * The URI of the last picked image. It is used by CollectImageData only when no PNG bytes were
   * produced.
   */
  private static Uri ms_PickedFile = null;
  private static long ms_PickedFileSize = 0;
  private static Activity ms_Activity = null;
  /**
   * It is non-null only when the image was large enough to be re-encoded. Its length then equals
   * ms_PickedFileSize.
   */
  private static byte[] ms_PNGFileData = null;

  public static boolean CollectImageData(byte[] data) {
    boolean success = false;
    // The size check makes the caller allocate from the reported "size" value. A smaller array
    // returns false without copying anything.
    if (ms_PNGFileData != null && data.length >= (int) ms_PickedFileSize) {
      System.arraycopy(ms_PNGFileData, 0, data, 0, ms_PNGFileData.length);
      success = true;
    } else if (ms_PickedFile != null && data.length >= (int) ms_PickedFileSize) {
      InputStream ios = null;
      try {
        ios = ms_Activity.getContentResolver().openInputStream(ms_PickedFile);
        // A stream may hand the file on in pieces, so it is read until the buffer is full or the
        // stream ends. Success means the whole picked file was read.
        int total = 0;
        int count;
        while (total < data.length && (count = ios.read(data, total, data.length - total)) != -1) {
          total += count;
        }
        // A file is accepted only if bytes were read and the read reached the reported size. A
        // zero-size pick therefore always returns false.
        if (total > 0 && total >= ms_PickedFileSize) {
          success = true;
        } else {
          success = false;
        }
      } catch (IOException e) {
        e.printStackTrace();
        // Clearing the URI makes later calls fail at once until a new image is picked.
        ms_PickedFile = null;
      } finally {
        if (ios != null) {
          try {
            ios.close();
          } catch (IOException e) {
            e.printStackTrace();
            ms_PickedFile = null;
          }
        }
      }
    }
    return success;
  }

  /**
   * Halves both dimensions until one more halving would take either below the target. For a
   * 4000x3000 image and a 640x640 target: 2000>640 and 1500>640 gives 2, then 1000 and 750 give 4,
   * and 500 stops the loop. The result is 4, which decodes to 1000x750.
   */
  public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth) {

      final int halfHeight = height / 2;
      final int halfWidth = width / 2;

      // Calculate the largest inSampleSize value that is a power of 2 and keeps
      // both
      // height and width larger than the requested height and width.
      while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
        inSampleSize *= 2;
      }
    }

    return inSampleSize;
  }

  public static boolean LoadImageFromAlbum(final Activity activity, final String GameObjectCallbackName,
      final String GameObjectCallbackMethodName) {
    ms_PickedFile = null;
    ms_Activity = activity;
    // Create the Intent for Image Gallery.
    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
    i.setType("image/*");
    activity.startActivityForResult(i, kPickPhotoRequestCode);

    // The activity must implement ObservableActivity or this cast throws. The result reaches this
    // code only through the observer set here.
    ObservableActivity oa = (ObservableActivity) activity;
    oa.setActivityObserver(new ActivityObserver() {

      @Override
      public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        // Whatever the case, hand data path and length back.
        if (requestCode == kPickPhotoRequestCode) {
          // State is reset before the result is checked, so a cancelled pick reports zeros and
          // leaves nothing for CollectImageData.
          ms_PickedFile = null;
          int picked_wid = 0;
          int picked_hgt = 0;
          ms_PickedFileSize = 0;
          ms_PNGFileData = null;
          if (resultCode == Activity.RESULT_OK) {
            ms_PickedFile = data.getData();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without loading any pixels, so the
            // size test costs no bitmap memory.
            options.inJustDecodeBounds = true;
            ParcelFileDescriptor fd = null;
            try {
              fd = ms_Activity.getContentResolver().openFileDescriptor(ms_PickedFile, "r");
              BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
              picked_wid = options.outWidth;
              picked_hgt = options.outHeight;

              DisplayMetrics metrics = new DisplayMetrics();
              ms_Activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
              // look for the actual or potential memory load
              if (picked_wid * picked_hgt > 640 * 640) {
                // we'll keep under 640x640
                int scale = calculateInSampleSize(options, 640, 640);
                // now collect one.
                options.inJustDecodeBounds = false;
                options.inSampleSize = scale;
                Bitmap chosenImagePNG = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
                if (chosenImagePNG == null) {
                  throw new IOException("The picked image cannot be decoded.");
                }
                // The reported dimensions are those of the downsampled bitmap, not of the original
                // file.
                picked_wid = chosenImagePNG.getWidth();
                picked_hgt = chosenImagePNG.getHeight();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                chosenImagePNG.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                ms_PNGFileData = outputStream.toByteArray();
                outputStream.close();
                chosenImagePNG.recycle();
                // The reported size is the PNG length, which is exactly what CollectImageData
                // copies.
                ms_PickedFileSize = ms_PNGFileData.length;
              } else {
                // just use the raw data
                ms_PickedFileSize = fd.getStatSize();
              }
            } catch (IOException e) {
              // Any read or decode failure reports 0x0 with size 0 and clears the stored image.
              e.printStackTrace();
              picked_wid = 0;
              picked_hgt = 0;
              ms_PickedFile = null;
              ms_PNGFileData = null;
              ms_PickedFileSize = 0;
            } finally {
              if (fd != null) {
                try {
                  fd.close();
                } catch (IOException e) {
                  e.printStackTrace();
                  ms_PickedFile = null;
                  ms_PNGFileData = null;
                  ms_PickedFileSize = 0;
                }
              }
            }
          }
          try {
            JSONObject chosenJSON = new JSONObject();
            chosenJSON.put("width", picked_wid);
            chosenJSON.put("height", picked_hgt);
            chosenJSON.put("size", ms_PickedFileSize);
            // Sends a message shaped like {"width":1000,"height":750,"size":N}. It is sent for
            // success, cancel and failure alike, so the receiver must treat size 0 as no image.
            UnityPlayer.UnitySendMessage(GameObjectCallbackName, GameObjectCallbackMethodName, chosenJSON.toString());

          } catch (JSONException e) {
            e.printStackTrace();
            ms_PickedFile = null;
            ms_PickedFileSize = 0;
          }
        }
      }
    });

    // The pick finishes later, and its outcome comes only through the Unity message.
    return true;
  }

}
