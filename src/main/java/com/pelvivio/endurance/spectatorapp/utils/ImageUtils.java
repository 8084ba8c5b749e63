/*
 * Builds, trims, scales, encodes and loads Android bitmaps for the app. Most bitmap transforms
 * draw or rescale a source bitmap into a new ARGB_8888 bitmap and then recycle the source. Callers
 * must therefore stop using any bitmap they pass in and keep only the returned one. The gallery
 * helpers read image paths from MediaStore or from the camera folder given by StorageUtils, while
 * saveImage and registerImage write a JPEG file and add a file to the media store. loadImage
 * decodes inline base64 PNG data itself and hands any other URL to Picasso, delivering the result
 * to the same Target either way.
 */
package com.pelvivio.endurance.spectatorapp.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.Configuration;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageUtils {
  private static final String TAG = ImageUtils.class.getSimpleName();
  /**
   * Data-URI prefix that isBase64Image checks for and convertBase64Image strips before decoding.
   */
  private static final String IMAGE_BASE64_PREFIX = "data:image/png;base64,";
  private static final String JPG = "jpg";
  private static final String PNG = "png";
  /**
   * Alpha out of 255 for the disabled mask, so the mask colour covers about 63 percent and the
   * image still shows through.
   */
  private static final int MASK_ALPHA = 160;

  /**
   * Stacks bitmaps top to bottom, left-aligned, skipping nulls. For example, widths 100 and 80
   * with heights 50 and 30 give a 100x80 result, with the second bitmap drawn at y=50. With two or
   * more inputs, every non-null input is recycled after drawing. A single input is returned as-is,
   * and null or empty input gives null.
   */
  public static Bitmap combineListBitmaps(Bitmap... bitmap) {
    Bitmap bm = null;

    if (bitmap == null || bitmap.length == 0) {
      return bm;
    }

    if (bitmap.length == 1) {
      bm = bitmap[0];
    } else {

      int w, h;
      w = h = 0;

      for (Bitmap aBitmap : bitmap) {
        if (aBitmap == null) {
          continue;
        }

        // The canvas is as wide as the widest input and as tall as all heights added together.
        w = Math.max(w, aBitmap.getWidth());
        h = h + aBitmap.getHeight();
      }
      bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bm);
      int y = 0;
      Paint wPaint = new Paint();

      for (Bitmap aBitmap : bitmap) {
        if (aBitmap != null) {
          canvas.drawBitmap(aBitmap, 0, y, wPaint);
          y += aBitmap.getHeight();
          aBitmap.recycle();
        }
      }
    }

    return bm;
  }

  /**
   * Draws every non-null bitmap at the origin in argument order, so later ones paint over earlier
   * ones. The result is as wide and as tall as the largest input. Recycling and the single-input
   * and empty-input cases work as in combineListBitmaps.
   */
  public static Bitmap combineOverlapBitmaps(Bitmap... bitmap) {
    Bitmap bm = null;

    if (bitmap == null || bitmap.length == 0) {
      return bm;
    }

    if (bitmap.length == 1) {
      bm = bitmap[0];
    } else {

      int w, h;
      w = h = 0;

      for (Bitmap aBitmap : bitmap) {
        if (aBitmap == null) {
          continue;
        }

        w = Math.max(w, aBitmap.getWidth());
        h = Math.max(h, aBitmap.getHeight());
      }
      bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bm);
      Paint wPaint = new Paint();

      for (Bitmap aBitmap : bitmap) {
        if (aBitmap != null) {
          canvas.drawBitmap(aBitmap, 0, 0, wPaint);
          aBitmap.recycle();
        }
      }
    }

    return bm;
  }

  public static Bitmap snapshotView(View view) {
    return snapshotView(view, 0);
  }

  public static Bitmap snapshotView(View view, int padding) {
    return snapshotView(view, padding, padding);
  }

  public static Bitmap snapshotView(View view, int verticalPadding, int horizontalPadding) {
    return snapshotView(view, verticalPadding, horizontalPadding, verticalPadding, horizontalPadding);
  }

  /**
   * Renders the view into a new bitmap of its measured size, then trims the given padding from
   * each side. Returns null for a null view or for a view with zero measured width or height, so
   * it gives a bitmap only after the view has been measured.
   */
  public static Bitmap snapshotView(View view, int topPadding, int rightPadding, int bottomPadding, int leftPadding) {
    Bitmap bitmap = null;

    if (view != null) {

      int w = view.getMeasuredWidth();
      int h = view.getMeasuredHeight();

      if (w != 0 && h != 0) {

        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        // Painting the background first, or white when there is none, keeps the snapshot from
        // having transparent areas.
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
          bgDrawable.draw(canvas);
        } else {
          canvas.drawColor(Color.WHITE);
        }

        view.draw(canvas);

        // The crop, which copies and recycles the bitmap, runs only when some padding is positive.
        if (topPadding > 0 || rightPadding > 0 || bottomPadding > 0 || leftPadding > 0) {
          bitmap = cutBitmapPadding(bitmap, topPadding, rightPadding, bottomPadding, leftPadding);
        }
      }
    }

    return bitmap;
  }

  /**
   * Copies the inner rectangle by drawing the source shifted up and left by the top and left
   * padding onto a smaller bitmap. For example, a 300x200 source with 10 on every side yields
   * 280x180. The source is recycled afterwards.
   */
  private static Bitmap cutBitmapPadding(Bitmap bitmap, int topPadding, int rightPadding, int bottomPadding, int leftPadding) {
    int w = bitmap.getWidth() - leftPadding - rightPadding;
    int h = bitmap.getHeight() - topPadding - bottomPadding;
    Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(result);
    canvas.drawBitmap(bitmap, -leftPadding, -topPadding, new Paint());
    bitmap.recycle();

    return result;
  }

  /**
   * Round-trips the bitmap through JPEG at the given quality (0-100) in memory and decodes it
   * back, so the result carries JPEG artifacts and has no alpha. The input is recycled only when
   * encoding reported success.
   */
  public static Bitmap compress(Bitmap bitmap, int quality) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);

    if (success) {
      bitmap.recycle();
    }

    Bitmap result = BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()));

    try {
      out.close();
    } catch (IOException e) {
      Log.d(TAG, e.getMessage());
    }

    return result;
  }

  /**
   * Returns the DATA file paths of external-storage images, newest first by DATE_ADDED.
   */
  public static List<String> getImagesPathList(Context context) {
    List<String> listOfAllImages = new ArrayList<>();
    Uri uriExternal = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    String[] projection = {
        MediaStore.Images.ImageColumns.DATA,
        MediaStore.Images.Media.BUCKET_DISPLAY_NAME
    };

    String sortOrder = MediaStore.Images.ImageColumns.DATE_ADDED + " DESC";
    Cursor cursor = context.getContentResolver().query(uriExternal, projection, null, null, sortOrder);

    int dataColoumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
    // Fails early if the bucket column is missing
    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

    while (cursor.moveToNext()) {
      String absoluteImagePath = cursor.getString(dataColoumnIndex);
      listOfAllImages.add(absoluteImagePath);
    }
    cursor.close();

    return listOfAllImages;
  }

  /**
   * Collects .jpg and .png files (case-insensitive) directly inside the camera folder, then
   * reverses the order in which listFiles returned them. Returns an empty list when the folder is
   * null, missing, not a directory or empty.
   */
  public static List<String> getCameraImageList() {
    List<String> result = new ArrayList<>();

    File cameraFolder = StorageUtils.getCameraFolder();
    if (cameraFolder != null && cameraFolder.exists() && cameraFolder.isDirectory()) {
      File[] files = cameraFolder.listFiles();
      if (files != null && files.length != 0) {
        String fileExtension;
        for (File file : files) {
          // Takes the text after the last dot; a name with no dot yields the whole name, which
          // then fails the extension test.
          fileExtension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
          if (file.isFile() && (JPG.equalsIgnoreCase(fileExtension) || PNG.equalsIgnoreCase(fileExtension))) {
            result.add(file.getAbsolutePath());
          }
        }
      }
    }

    Collections.reverse(result);

    return result;
  }

  /**
   * Inserts an existing image file into the MediaStore images collection, using the file name as
   * title and the app name in the description. A null or missing file is ignored.
   * FileNotFoundException from the insert call is passed on to the caller.
   */
  public static void registerImage(File image, Context context) throws FileNotFoundException {
    if (image == null || !image.exists()) {
      return;
    }

    String imagePath = image.getPath();
    String imageName = image.getName();
    String imageDescription = "From " + context.getString(R.string.app_name);
    String savedImageURL = android.provider.MediaStore.Images.Media.insertImage(context.getContentResolver(), imagePath, imageName, imageDescription);
    Log.d(TAG, savedImageURL + " is registered.");
  }

  /**
   * Writes the bitmap as a quality-100 JPEG to a new file from StorageUtils and returns that
   * file's URI. Returns null when the bitmap is null or no file is given. Try-with-resources
   * closes the stream, and I/O errors propagate. This method does not recycle the bitmap.
   */
  public static Uri saveImage(Bitmap bitmap, Context context) throws Exception {
    Uri result = null;

    if (bitmap != null) {
      File photo = StorageUtils.getOutputMediaFile(context);
      if (photo != null) {

        try (FileOutputStream fileOutputStream = new FileOutputStream(photo)) {
          bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
          fileOutputStream.flush();
        }

        result = Uri.fromFile(photo);
      }
    }

    return result;
  }

  /**
   * Multiplies both sides by rate and rounds them, scaling without filtering. The source is
   * recycled only when a different bitmap came back, because createScaledBitmap may return the
   * source itself when the size is unchanged.
   */
  public static Bitmap scaleByRate(Bitmap bitmap, float rate) {
    int fromWidth = bitmap.getWidth();
    int fromHeight = bitmap.getHeight();

    int toWidth = Math.round(fromWidth * rate);
    int toHeight = Math.round(fromHeight * rate);

    Bitmap result = Bitmap.createScaledBitmap(bitmap, toWidth, toHeight, false);

    if (bitmap != result) {
      bitmap.recycle();
    }

    return result;
  }

  public static Bitmap scaleToSize(Bitmap bitmap, float size) {
    return scaleToSize(bitmap, size, size);
  }

  /**
   * Fits the bitmap inside the box while keeping its aspect ratio, scaling up when the box is
   * larger. For example, 200x100 into 50x50 gives rates 0.25 and 0.5; the smaller, 0.25, wins,
   * giving 50x25.
   */
  public static Bitmap scaleToSize(Bitmap bitmap, float toWidth, float toHeight) {
    float rate = calculateRate(bitmap, toWidth, toHeight);
    return scaleByRate(bitmap, rate);
  }

  private static float calculateRate(int fromWidth, int fromHeight, float toWidth, float toHeight) {
    float rate = 0;

    // When any of the four sizes is zero, the rate is 0.
    if (toWidth == 0 || toHeight == 0 || fromWidth == 0 || fromHeight == 0) {
      return rate;
    }

    float widthRate = toWidth / fromWidth;
    float heightRate = toHeight / fromHeight;
    rate = Math.min(widthRate, heightRate);

    return rate;
  }

  private static float calculateRate(Bitmap bitmap, float toWidth, float toHeight) {
    int fromWidth = bitmap.getWidth();
    int fromHeight = bitmap.getHeight();
    return calculateRate(fromWidth, fromHeight, toWidth, toHeight);
  }

  public static boolean isBase64Image(String imageString) {
    return !TextUtils.isEmpty(imageString) && imageString.startsWith(IMAGE_BASE64_PREFIX);
  }

  /**
   * Returns null when the string lacks the PNG data-URI prefix. Otherwise it base64-decodes the
   * body and passes the bytes to BitmapFactory, which returns null for bytes it cannot decode.
   */
  public static Bitmap convertBase64Image(String imageString) {
    Bitmap result = null;

    if (!isBase64Image(imageString)) {
      return result;
    }

    String base64Image = imageString.replace(IMAGE_BASE64_PREFIX, "");

    byte[] decodedString = Base64.decode(base64Image, Base64.DEFAULT);
    result = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

    return result;
  }

  /**
   * Decodes the image and, when size is positive, fits it into a square of that size.
   */
  public static Bitmap convertBase64Image(String backgroundString, float backgroundSize) {
    Bitmap background = ImageUtils.convertBase64Image(backgroundString);
    if (backgroundSize > 0 && background != null) {
      background = ImageUtils.scaleToSize(background, backgroundSize);
    }
    return background;
  }

  public static Bitmap buildCircleImage(Context context, Bitmap originBitmap) {
    return buildCircleImage(context, originBitmap, false);
  }

  /**
   * Chooses the ring width and colours. A disabled image uses the disabled mask colour for both
   * ring and mask. Otherwise the mask is white, so no mask is drawn, and the ring uses the theme
   * colour. The ring width is radius/60 in dip, converted to pixels by DensityUtils.dip2px; for
   * example, an 80-pixel side gives radius 40 and a ratio of about 0.67.
   */
  public static Bitmap buildCircleImage(Context context, Bitmap originBitmap, boolean isDisabled) {
    int diameter = Math.min(originBitmap.getWidth(), originBitmap.getHeight());
    float radius = (float) diameter / 2;
    float ratio = radius / 60;
    float strokeWidth = DensityUtils.dip2px(context, ratio);

    int maskColor, strokeColor;
    if (isDisabled) {
      strokeColor = maskColor = context.getResources().getColor(R.color.disabled_mask_color);
    } else {
      maskColor = Color.WHITE;
      strokeColor = Configuration.getThemeColor(context);
    }
    return buildCircleImage(originBitmap, strokeWidth, strokeColor, maskColor, isDisabled);
  }

  /**
   * Crops the centred square (120x80 gives a diameter of 80 at offset 20,0) and paints it as a
   * circle whose radius is diameter/2 minus strokeWidth. It strokes the ring on that same circle
   * and, for disabled images, covers the full circle with the translucent mask. Returns null for
   * null input.
   */
  private static Bitmap buildCircleImage(Bitmap originBitmap, float strokeWidth, int strokeColor, int maskColor, boolean isDisabled) {
    if (originBitmap != null) {
      int diameter = Math.min(originBitmap.getWidth(), originBitmap.getHeight());
      int paddingX = (originBitmap.getWidth() - diameter) / 2;
      int paddingY = (originBitmap.getHeight() - diameter) / 2;
      Bitmap clippedBitmap = Bitmap.createBitmap(originBitmap, paddingX, paddingY, diameter, diameter);

      // The source is recycled here only when a separate crop bitmap was created.
      if (clippedBitmap != originBitmap) {
        originBitmap.recycle();
      }

      Bitmap bitmap = Bitmap.createBitmap(diameter, diameter, clippedBitmap.getConfig());

      Canvas canvas = new Canvas(bitmap);
      float x = (float) diameter / 2;
      float y = (float) diameter / 2;
      // The image is filled before the border so the ring draws over its edge. The stroke is
      // centred on the radius, so half of it lies inside the image.
      canvas.drawCircle(x, y, x - strokeWidth, createBackgroundPaint(clippedBitmap));
      canvas.drawCircle(x, y, x - strokeWidth, createBorderPaint(strokeColor, strokeWidth));

      if (isDisabled && maskColor != Color.WHITE) {
        canvas.drawCircle(x, y, x, createMaskPaint(maskColor));
      }

      // The shader has already painted onto the canvas, so the crop is no longer needed.
      clippedBitmap.recycle();

      return bitmap;
    }

    return originBitmap;
  }

  private static Paint createBorderPaint(int strokeColor, float strokeWidth) {
    Paint borderPaint = new Paint();

    borderPaint.setAntiAlias(true);
    borderPaint.setFilterBitmap(true);
    borderPaint.setDither(true);
    borderPaint.setColor(strokeColor);
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setStrokeWidth(strokeWidth);

    return borderPaint;
  }

  private static Paint createBackgroundPaint(Bitmap clippedBitmap) {
    Paint backgroundPaint = new Paint();
    BitmapShader backgroundShader = new BitmapShader(clippedBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    backgroundPaint.setShader(backgroundShader);
    backgroundPaint.setAntiAlias(true);

    return backgroundPaint;
  }

  /**
   * Keeps the colour's RGB, forces alpha to MASK_ALPHA and fills the shape.
   */
  public static Paint createMaskPaint(int maskColor) {
    maskColor = Color.argb(MASK_ALPHA, Color.red(maskColor), Color.green(maskColor), Color.blue(maskColor));
    Paint maskPaint = new Paint();

    maskPaint.setAntiAlias(true);
    maskPaint.setFilterBitmap(true);
    maskPaint.setDither(true);
    maskPaint.setColor(maskColor);
    maskPaint.setStyle(Paint.Style.FILL);

    return maskPaint;
  }

  public static void loadImage(Context context, String url, Target into) {
    loadImage(context, url, into, 0);
  }

  /**
   * Returns without any callback when the context, url or target is missing. Base64 data URIs are
   * decoded synchronously and reported as loaded from MEMORY, or as failed with a null drawable.
   * In both paths a positive size fits the image into a square of that size; Picasso requests get
   * this through ZoomTransform with size for both sides.
   */
  public static void loadImage(Context context, String url, Target into, float size) {
    if (context == null || TextUtils.isEmpty(url) || into == null) {
      return;
    }

    if (isBase64Image(url)) {
      Bitmap bitmap = convertBase64Image(url);

      if (size > 0 && bitmap != null) {
        bitmap = ImageUtils.scaleToSize(bitmap, size);
      }

      if (bitmap != null) {
        into.onBitmapLoaded(bitmap, Picasso.LoadedFrom.MEMORY);
      } else {
        into.onBitmapFailed(null);
      }

    } else {
      RequestCreator creator = Picasso.with(context)
          .load(url);

      if (size > 0) {
        creator.transform(new ZoomTransform(size, size));
      }

      creator.into(into);
    }
  }
}
