/*
 * Builds a card image from the data HomeActivity sends, then shows and saves it. onCreate reads
 * the name, location and two picture URIs from the intent, loads both pictures and calls
 * buttonMerge. buttonMerge stacks a header graphic, the main picture and a footer graphic into one
 * column, with the circle-clipped profile picture and the two texts drawn on the header. It then
 * centres that column on a blurred background, displays the result and writes it as a JPEG.
 * profile_name and profile_loc must be set before the merge, since createSingleImage1 draws them.
 */
package com.apps.shoan.instass;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends AppCompatActivity {

    ImageView imageView;
    String profile_name;
    String profile_loc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Log.d("Activity2","Started");
        // getExtras() must be non-null and hold all four keys; the URI strings come from
        // String.valueOf in HomeActivity.
        profile_name = getIntent().getExtras().getString("name");
        profile_loc = getIntent().getExtras().getString("loc");
        String mUri = getIntent().getExtras().getString("uri");
        String pUri = getIntent().getExtras().getString("pUri");

        imageView = findViewById(R.id.imageView);

        // Both bitmaps are loaded before merging, so an IOException on either one skips the merge
        // and only shows a toast.
        try {
            Bitmap mBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.parse(mUri));
            Bitmap pBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.parse(pUri));

            buttonMerge(mBitmap,pBitmap);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(MainActivity.this, "Could not load the pictures", Toast.LENGTH_SHORT).show();
        }

        imageView = findViewById(R.id.imageView);

    }

    /**
     * The stacked card is built first from the main picture (middle) and the profile picture, and
     * then placed onto the background.
     */
    public void buttonMerge(Bitmap middle, Bitmap profilePicture){
        Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.pic_blur_bg2_dark_r1);
        Bitmap top = BitmapFactory.decodeResource(getResources(), R.drawable.pic_top_dark_r1);
        Bitmap bottom = BitmapFactory.decodeResource(getResources(),R.drawable.pic_bottom_dark_r1);
        Bitmap top_middle_bottom = createSingleImage1(middle,top,bottom,profilePicture);
        Bitmap mergedImages = createSingleImage(background, top_middle_bottom);

        imageView.setImageBitmap(mergedImages);
        saveToExternalStorage(mergedImages);
    }

    /**
     * The output has the background's size and config, and the layer is drawn 1/50 of the width
     * from the left and centred vertically. Example: a 1080x1920 background with a 1000x1200 layer
     * puts the layer at x 21, y 960-600 = 360.
     */
    private Bitmap createSingleImage(Bitmap bg, Bitmap layer) {
        Bitmap result = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), bg.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bg, 0f, 0f, null);
        canvas.drawBitmap(layer,bg.getWidth()/50,bg.getHeight()/2-layer.getHeight()/2,null);
        return result;
    }

    /**
     * Scales the main picture to the header's width, keeping its aspect ratio, and stacks header,
     * picture and footer into one bitmap. Example: a 3000x2000 picture and a 1080-wide header give
     * ratio 1.5 and a 1080x720 picture, so a 200 px header and a 200 px footer make a 1080x1120
     * result. Positions scale with the header: at 200 px tall, the profile picture fits in 120x120
     * at (54, 40). The name is 60 px text at baseline 100 and the location is 40 px text at
     * baseline 160, both starting at x 162.
     */
    private Bitmap createSingleImage1(Bitmap layer,Bitmap top_layer, Bitmap bottom_layer,Bitmap pp) {
        float aspectRatio = layer.getWidth() /
                (float) layer.getHeight();
        int width = top_layer.getWidth();
        int height = (int) (width / aspectRatio);
        Bitmap layer2 = Bitmap.createScaledBitmap(layer, width, height, true);

        Bitmap result = Bitmap.createBitmap(top_layer.getWidth(), layer2.getHeight()+top_layer.getHeight()+bottom_layer.getHeight(), layer.getConfig());

        Bitmap pp_circle = GetBitmapClippedCircle(pp);
        Bitmap pp_resized1 = resize(pp_circle,(int)(top_layer.getHeight()*0.6),(int)(top_layer.getHeight()*0.6));

        Canvas canvas = new Canvas(result);
        // The three bands do not overlap; the profile picture and texts come after the header so
        // they land on top of it.
        canvas.drawBitmap(layer2, 0f, top_layer.getHeight(), null);
        canvas.drawBitmap(top_layer,0f,0f,null);
        canvas.drawBitmap(bottom_layer,0f,top_layer.getHeight()+layer2.getHeight(),null);
        canvas.drawBitmap(pp_resized1,(int)(top_layer.getWidth()*0.05),(int)(top_layer.getHeight()*0.2),null);

        Paint name_paint = new Paint();
        name_paint.setColor(Color.WHITE);
        name_paint.setTextSize((int)(top_layer.getHeight()*0.3));
        name_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        Paint loc_paint = new Paint();
        loc_paint.setColor(Color.WHITE);
        loc_paint.setTextSize((int)(top_layer.getHeight()*0.2));
        loc_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        canvas.drawText(profile_name,(int)(top_layer.getWidth()*0.15),(int) (top_layer.getHeight()*0.5), name_paint);
        canvas.drawText(profile_loc,(int)(top_layer.getWidth()*0.15),(int)(top_layer.getHeight()*0.8),loc_paint);
        return result;
    }

    /**
     * Fits the image inside maxWidth x maxHeight while keeping its ratio: the tighter limit is
     * used in full and the other side is scaled. Example: 400x300 into 120x120 gives ratioMax 1,
     * which is not above ratioBitmap 1.33, so the height becomes 120/1.33 = 90 and the result is
     * 120x90. A bound of zero or less returns the image unscaled.
     */
    private static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
        if (maxHeight > 0 && maxWidth > 0) {
            int width = image.getWidth();
            int height = image.getHeight();
            float ratioBitmap = (float) width / (float) height;
            float ratioMax = (float) maxWidth / (float) maxHeight;

            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            if (ratioMax > ratioBitmap) {
                finalWidth = (int) ((float)maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) ((float)maxWidth / ratioBitmap);
            }
            image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
            return image;
        } else {
            return image;
        }
    }

    /**
     * Draws the bitmap through a circular clip centred on the picture onto a new ARGB_8888 bitmap
     * of the same size, so pixels outside the circle stay transparent.
     */
    public static Bitmap GetBitmapClippedCircle(Bitmap bitmap) {

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        final Path path = new Path();
        path.addCircle(
                width / 2
                , height / 2
                , Math.min(width, height / 2)
                , Path.Direction.CCW);

        final Canvas canvas = new Canvas(outputBitmap);
        canvas.clipPath(path);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return outputBitmap;
    }


    /**
     * Writes the bitmap as a quality-100 JPEG into the same folder HomeActivity uses for crops,
     * named by a timestamp to the second. Errors are only printed, and the stream is closed in
     * finally whether or not writing succeeded.
     */
    private void saveToExternalStorage(Bitmap bitmapImage)
    {
        String mImageDir = (Environment.getExternalStorageDirectory() + "/InstaDataTest/ProfilePictures/").trim();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String mImageFileName = "insta" + timeStamp + ".jpg";
        File directory = new File(mImageDir);
        if (!directory.exists()){
            Log.d("File : ","creating");
            directory.mkdirs();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mImageDir + mImageFileName);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            // This is reached only when opening the stream and compressing did not throw.
            Toast.makeText(MainActivity.this, "Picture saved at: " + mImageDir + mImageFileName, Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (fos != null) {
                    fos.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }


}
