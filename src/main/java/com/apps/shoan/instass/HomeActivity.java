/*
 * Collects a main picture, a profile picture, a name and a location, then hands them to
 * MainActivity. Each picture button opens a gallery chooser with its own request code. The pick
 * result starts a UCrop crop (square for the profile picture) and records in cropRequest which
 * picture it was. The crop result then stores the output URI in the matching field. Submit passes
 * the two texts and both URIs as string extras, so both crops should finish before the user
 * submits.
 */
package com.apps.shoan.instass;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HomeActivity extends AppCompatActivity {

    Button btn_img;
    Button btn_pimg;
    Button btn_submit;
     EditText edit_name;
     EditText edit_loc;


    /**
     * Output of the free-aspect crop of the main picture; it stays null until that crop succeeds,
     * in which case String.valueOf on submit sends the text "null".
     */
    Uri resultUri;
    /**
     * Output of the 1:1 crop of the profile picture, filled the same way once its crop succeeds.
     */
    Uri profileUri;
    // The request code (1212 or 1717) of the picture that UCrop is cropping.
    int cropRequest;

    private AlertDialog mAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        edit_name = findViewById(R.id.edit_profile_name);
        edit_loc = findViewById(R.id.edit_profile_loc);


        btn_img = findViewById(R.id.btn_select_image);
        btn_img.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // 1212 marks the main picture; the chooser hands it back as requestCode in
                // onActivityResult.
                pickFromGallery(1212);
            }
        });

        btn_pimg = findViewById(R.id.btn_select_pimg);
        btn_pimg.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // 1717 marks the profile picture, which is later cropped square.
                pickFromGallery(1717);
            }
        });

        btn_submit = findViewById(R.id.submit);
        btn_submit.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                String pro_name= edit_name.getText().toString();
                String pro_loc= edit_loc.getText().toString();

                Log.d("name",pro_name);
                Log.d("loc",pro_loc);
                Intent intent = new Intent(HomeActivity.this, MainActivity.class);
                intent.putExtra("name",pro_name);
                intent.putExtra("loc",pro_loc);
                // The URIs travel as strings; MainActivity turns them back into URIs with
                // Uri.parse.
                intent.putExtra("uri",String.valueOf(resultUri));
                intent.putExtra("pUri",String.valueOf(profileUri));
                startActivity(intent);
            }
        });


    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pick results share one crop output folder and a file name stamped to the second; mkdirs
        // returns false without failing when the folder already exists.
        if(resultCode==RESULT_OK) {
            String imageDir = (Environment.getExternalStorageDirectory() + "/InstaDataTest/ProfilePictures/").trim();
            new File(imageDir).mkdirs();
            String imageTimestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "insta" + imageTimestamp + ".jpg";

            if (requestCode == 1212) {
                Uri sourceuri = data.getData();
                Uri destinationuri = Uri.fromFile(new File(imageDir + imageFileName));

                // The crop's own result returns to this method under UCrop.REQUEST_CROP, not 1212
                // or 1717, so it is handled by the second block below.
                UCrop.of(sourceuri, destinationuri)
                        .start(HomeActivity.this);
                // The URI is stored below once UCrop finishes successfully, as only then does
                // its file exist.
                cropRequest=requestCode;

                String fileUrl = String.valueOf(sourceuri);
                Log.d("Uri: ", fileUrl);
            }

            if(requestCode == 1717)
            {
                Uri pSourceUri=data.getData();
                Uri pDestinationUri= Uri.fromFile(new File(imageDir+imageFileName));

                // A fixed 1:1 ratio gives MainActivity a square profile image to clip into a
                // circle.
                UCrop.of(pSourceUri,pDestinationUri)
                        .withAspectRatio(1,1)
                        .start(HomeActivity.this);

                cropRequest=requestCode;

                String pFileUrl=String.valueOf(pSourceUri);
                Log.d("Uri: ", pFileUrl);

            }
        }
        // cropRequest was set when the crop started, so it decides whether the cropped file's URI
        // goes to the main picture or the profile picture.
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            if (cropRequest == 1212) {
                resultUri = UCrop.getOutput(data);
            } else if (cropRequest == 1717) {
                profileUri = UCrop.getOutput(data);
            }
            Log.d("ResultUri", String.valueOf(resultUri));
        } else if (resultCode == UCrop.RESULT_ERROR) {
            Toast.makeText(HomeActivity.this, "Crop failed: " + UCrop.getError(data), Toast.LENGTH_SHORT).show();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    private void pickFromGallery(int imageType){
        //Create an Intent with action as ACTION_GET_CONTENT
        Intent intent=new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        // On KitKat and later the chooser is narrowed to JPEG and PNG; earlier versions accept any
        // image type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
        }
        // Launching the Intent
        startActivityForResult(Intent.createChooser(intent,"Select Image"), imageType);
    }
}
