/*
 * Lets the user pick a gallery image, preview it, turn it in 90-degree steps and post it with a
 * caption to the Facebook "me/photos" endpoint. onCreate opens the image picker, and
 * onActivityResult stores the chosen file path and shows a downsampled preview, or finishes when
 * the pick is cancelled. onResume fills the caption from a stored template and inserts an
 * analytics row whose id is kept in mLogID, which onPause then updates with an end time. When
 * posting, the image is re-decoded, downsampled, rotated by mRotateDegrees, written to a temp file
 * beside the original and uploaded. WallPostRequestListener then swaps the progress dialog for a
 * result dialog.
 */
package com.dradetia.hullabalou.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.dradetia.hullabalou.R;
import com.dradetia.hullabalou.data.DatabaseHelper;
import com.dradetia.hullabalou.fb.BaseRequestListener;
import com.dradetia.hullabalou.fb.SessionStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

import org.json.JSONException;

public class photos extends Activity {
	
	private ImageView mImageView;
	private EditText mEditText;
	private ProgressDialog mDialog;
	private DatabaseHelper db;
	private SharedPreferences mSettings;
	/**
	 * Row id returned by insertAnalytic in onResume; onPause updates that same row.
	 */
	private int mLogID;
	private final int SELECT_IMAGE_ACTIVITY_REQUEST_CODE = 0;
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog; TWITTER_DIALOG_ID yields no dialog.
	 */
	static final int FB_DIALOG_ID = 0;
	static final int TWITTER_DIALOG_ID = 1;
	static final int SUCCESS_DIALOG_ID = 2;
	static final int ERROR_DIALOG_ID = 3;
	static final int DUP_ERROR_DIALOG_ID = 4;
	
	/**
	 * Filesystem path read from the MediaStore DATA column in onActivityResult and read again when
	 * posting.
	 */
	private String mImagePath;
	/**
	 * Rotation applied at upload: starts at 0, then each tap gives 90, 180, 270, 360, then back to
	 * 90.
	 */
	private int mRotateDegrees = 0;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photos);
		
		db = new DatabaseHelper(this);

		mSettings = getSharedPreferences("settings", MODE_PRIVATE);

		mEditText = (EditText) findViewById(R.id.photos_caption);

		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        
        // A 175-pixel button centred on screen: with a 480-pixel display the left margin is (480 -
        // 175) / 2 = 152.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(175, 50);
    	params.setMargins((width - 175) / 2, 10, 0, 0);
        
        Button button = (Button) findViewById(R.id.photos_fb_button);
		button.setOnClickListener(mFbClickedHandler);
        button.setLayoutParams(params);
        
        params = new LinearLayout.LayoutParams(180, 180);
    	// With a 480-pixel display this left margin is (480 - 250) / 2 = 115.
    	params.setMargins((width - 250) / 2, 10, 20, 0);
        
        ImageButton ibutton = (ImageButton) findViewById(R.id.photos_rotate);
		ibutton.setOnClickListener(mRotateClickedHandler);
        
        mImageView = (ImageView) findViewById(R.id.photos_image);
        mImageView.setLayoutParams(params);
        
		// The picker is launched on every create, and its result arrives in onActivityResult.
		Intent i = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, SELECT_IMAGE_ACTIVITY_REQUEST_CODE);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	Bundle extras = getIntent().getExtras();
    	final String artistName = extras.getString("com.dradetia.hullabalou.artistname");
    	final String stageName = extras.getString("com.dradetia.hullabalou.stagename");
    	
    	mSettings = this.getSharedPreferences("settings", MODE_PRIVATE);
		// Autofill if needed
		SharedPreferences spAutoFills = getSharedPreferences("autofills", MODE_PRIVATE);

		// Template stored under "af3" with ARTISTNAME, STAGENAME and EVENTNAME tokens; an empty
		// value leaves the caption untouched.
		String autofill = spAutoFills.getString("af3", "");
		if (autofill != null && autofill.length() > 0) {
			autofill = autofill.replace("ARTISTNAME", artistName);
			autofill = autofill.replace("STAGENAME", stageName);
			autofill = autofill.replace("EVENTNAME", mSettings.getString(
					"EventName", ""));
			
			mEditText.setText(autofill);
		}
		
		//Analytics
  		try {
  			db.openDataBase();
  		} catch (SQLException sqle) {
  			// Rethrown unchanged, so a database that fails to open ends this lifecycle call.
  			throw sqle;
  		}
  		long now = (new Date()).getTime();
  		// Records the device id and MAC from settings with the current time in milliseconds as the
  		// start of the visit.
  		mLogID = db.insertAnalytic(mSettings.getString("DeviceID",""), mSettings.getString("MAC", ""), now, "Artist - Take Picture",6);
  		db.close();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
		try {
  			db.openDataBase();
  		} catch (SQLException sqle) {
  			throw sqle;
  		}
  		long now = (new Date()).getTime();
  		// Stamps the pause time onto the row opened in onResume.
  		db.updateAnalytic(mLogID, now);
  		db.close();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) { 
            case SELECT_IMAGE_ACTIVITY_REQUEST_CODE:
                // Any other result, such as a cancelled pick, finishes the activity because there
                // is nothing to post.
                if(resultCode == RESULT_OK){ 
                    Uri uri = data.getData();
                    if (uri != null) {
                    	Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
                        cursor.moveToFirst();

                        // Column 0 is DATA, the only column requested.
                        mImagePath = cursor.getString(0); 

                        File imgFile = new  File(mImagePath);
                        
                        if(imgFile.exists()){
                        	BitmapFactory.Options opt = new BitmapFactory.Options();
                        	// A sample size of 4 decodes a quarter of each side, a sixteenth of
                        	// the pixels; it serves only the preview, and the upload decodes
                        	// mImagePath again.
                        	opt.inSampleSize = 4;
                        	Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getPath(), opt);
                            mImageView.setImageBitmap(myBitmap);
                        }
                        
                        cursor.close();
                    }
                } else {
                	finish();
                }
        }
    }
    
	@Override
	protected Dialog onCreateDialog(int id) {
		final AlertDialog alert;
		AlertDialog.Builder builder;
		
		// Returns null for TWITTER_DIALOG_ID and for unknown ids.
		switch(id) {
		case FB_DIALOG_ID:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.fb_not_connected_text_title)
				   .setCancelable(false)
				   .setPositiveButton("Connect Now", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
						   Intent i = new Intent(photos.this, logins.class);
						   startActivity(i);
						   dialog.cancel();
					   }
				   })
				   .setNegativeButton("Nevermind", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
						   dialog.cancel();
					   }
				   });
			alert = builder.create();
			break;
		case TWITTER_DIALOG_ID:
			alert = null;
			break;
		case SUCCESS_DIALOG_ID:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.social_success_message)
				   .setCancelable(false)
				   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
						   // Success closes the whole activity once acknowledged.
						   finish();
						   dialog.cancel();
					   }
				   });
			alert = builder.create();
			break;
		case ERROR_DIALOG_ID:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.social_error_message)
				   .setCancelable(false)
				   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
						   dialog.cancel();
					   }
				   });
			alert = builder.create();
			break;
		case DUP_ERROR_DIALOG_ID:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.social_dup_error_message)
				   .setCancelable(false)
				   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
						   dialog.cancel();
					   }
				   });
			alert = builder.create();
			break;
		default:
			alert = null;
		}
		
		return alert;
	}
	
	/**
	 * Restores the saved session into a new Facebook object; when it is valid, it builds the photo
	 * and caption parameters and queues an asynchronous POST, returning true so the caller shows a
	 * progress dialog. Otherwise it shows the connect dialog and returns false. The image is
	 * processed here on the calling thread before the request is queued.
	 */
	public boolean postToFacebook(String text) {
		Facebook facebook = new Facebook();

		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
        
    	SessionStore.restore(facebook, this);

        if(facebook.isSessionValid()) {
	    	Bundle params = new Bundle();
	    	// Receives the processed temp file path, or the original path if writing it failed.
	    	params.putString("upload_image", getProcessedImagePath(mImagePath));
	    	params.putString("message", text);
	    	// upload photo
	    	asyncRunner.request("me/photos", params, "POST", new WallPostRequestListener());
        } else {
        	//confirm connect to facebook
        	showDialog(FB_DIALOG_ID);
        	return false;
        }
        
        return true;
	}
	
    /**
     * Returns a new bitmap turned 90 degrees; it only updates the preview, while the upload uses
     * mRotateDegrees.
     */
    private Bitmap rotateImage(Bitmap src) {
        Matrix rotate90 = new Matrix();
        rotate90.postRotate(90);
        
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), rotate90, true);
    }
    
    private String getProcessedImagePath(String path) {
    	boolean png = false;
    	// Any "png" anywhere in the path, directory names included, selects PNG output.
    	if (path.indexOf("png") != -1) png = true;

    	String dir = path.substring(0, path.lastIndexOf("/"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options); 
        
        int ThreshHoldVertical = 720;
        int ThreshHoldHorizontal = 720;
       
        // Picks whichever side lies farther from 720. For 2448 x 3264, |3264 - 720| = 2544 beats
        // |2448 - 720| = 1728, so height is used.
        boolean scaleByHeight = Math.abs(options.outHeight - ThreshHoldVertical) >= Math.abs(options.outWidth - ThreshHoldHorizontal);
        // Applies when the image has 8192 pixels or more. For height 3264, integer division gives
        // 4 and floor(log2 4) = 2, so inSampleSize is 4; 5000 / 720 = 6 also gives 4. A side under
        // 720 divides to 0, log gives negative infinity and the result is 0, which BitmapFactory
        // treats like 1.
        if(options.outHeight * options.outWidth * 2 >= 1024*16){
            double sampleSize = scaleByHeight
                    ? options.outHeight / ThreshHoldVertical
                    : options.outWidth / ThreshHoldHorizontal;
            options.inSampleSize = (int) Math.pow(2d, Math.floor(Math.log(sampleSize)/Math.log(2d)));
        }
        options.inJustDecodeBounds = false;

        Bitmap bm = BitmapFactory.decodeFile(path, options);
        int width = bm.getWidth();
        int height = bm.getHeight();

        Matrix matrix = new Matrix();

        // 360 is a full turn and leaves the image unchanged.
        if (mRotateDegrees > 0) {
        	matrix.postRotate(mRotateDegrees);
        }
        
        bm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
        
        try {
            File lowResImage;
            // The temp name is fixed, so each post overwrites the previous temp file in that
            // folder.
            if(png)
            	lowResImage = new File(dir, "sl_fb_temp.png");
            else
            	lowResImage = new File(dir, "sl_fb_temp.jpg");
            
            OutputStream out = new FileOutputStream(lowResImage);
            if(png)
            	bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            else 
            	bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            
            out.flush();
            out.close();
            bm.recycle();
            
            return lowResImage.getPath();
       
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }
    
	View.OnClickListener mFbClickedHandler = new View.OnClickListener() {
		public void onClick(View v) {
			// post to Facebook
			if(postToFacebook(mEditText.getText().toString())) {
				mDialog = ProgressDialog.show(photos.this, "", 
						 "Updating Facebook...", true, true);
			}
		}
	};
	
	View.OnClickListener mRotateClickedHandler = new View.OnClickListener() {
		public void onClick(View v) {
			// Wraps 360 to 90 rather than 0, so once rotated the value never returns to 0.
			if (mRotateDegrees == 360) {
				mRotateDegrees = 90;
			} else {
				mRotateDegrees += 90;
			}
			
			// Rotates the bitmap currently shown, so preview turns add up tap by tap in step with
			// mRotateDegrees.
			mImageView.setImageBitmap(rotateImage(((BitmapDrawable) mImageView.getDrawable())
                    .getBitmap()));
		}
	};
	
	/**
	 * Handles the upload reply off the UI thread and posts every dialog change back with
	 * runOnUiThread.
	 */
	public class WallPostRequestListener extends BaseRequestListener {

        public void onComplete(final String response) {
                try {
                        // A successful upload is taken to be a JSON reply that carries an "id"; a
                        // reply without it throws JSONException.
                        final String id = Util.parseJson(response).getString("id");

                        runOnUiThread(new Runnable() {
                                public void run() {
	            					mDialog.dismiss();
	            					// An empty id only dismisses the progress dialog and shows no
	            					// result dialog.
	            					if(id != null && id.length() > 0) {
	        							showDialog(SUCCESS_DIALOG_ID);
	        						}
                                }
                        });
                } catch (JSONException e) {
                	// A reply that is not JSON is an error too.
                	e.printStackTrace();
	            	runOnUiThread(new Runnable() {
                        public void run() {
	        				mDialog.dismiss();
	        				showDialog(ERROR_DIALOG_ID);
                        }
	            	});
                } catch (FacebookError e) {
                	final String errorMessage = e.getMessage();
	            	runOnUiThread(new Runnable() {
                        public void run() {
	        				mDialog.dismiss();
	        				// Errors whose message starts with "(#506)" get the duplicate-post
	        				// dialog; all others get the generic error.
	        				if (errorMessage.startsWith("(#506)")) {
	        					showDialog(DUP_ERROR_DIALOG_ID);
	        				} else {
	        					showDialog(ERROR_DIALOG_ID);
	        				}
                        }
	            	});
                }
        }
	}
}
