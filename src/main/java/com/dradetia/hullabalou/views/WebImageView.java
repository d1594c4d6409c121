package com.dradetia.hullabalou.views;

import android.content.Context;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;

import com.dradetia.hullabalou.R;
import com.dradetia.hullabalou.data.DatabaseHelper;
import com.dradetia.hullabalou.data.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Child 0 is the loading spinner and child 1 the image; every result path switches to child 1 and
 * reset() switches back to 0.
 */
public class WebImageView extends BaseViewSwitcher {

	/********************************************************************
	 * Members
	 **********************************************************/
	private String mImageUrl;

	private String mImageName;
	private int mImageType;
	private boolean mIsLoaded;
	private boolean mResize;

	private ImageView mImageView;
	private ProgressBar mLoadingSpinner;
	private Drawable mProgressDrawable;
	private Context mContext;
	private ScaleType mScaleType = ScaleType.CENTER_CROP;
	/**
	 * -1 means no database row is linked, so the database update after caching is skipped.
	 */
	private long mItemID = -1;

	private boolean mNoCache;

	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// progress drawable from the layout attributes
		Drawable progressDrawable = null;

		// check that the progressDrawble member is set
		int progressDrawableResId = attrs.getAttributeResourceValue(
				"http://dradetia.com/event/schema", "progressDrawable", 0);

		// Zero is the default when the attribute is absent; resource ids are positive, so the
		// check also skips a missing value.
		if (progressDrawableResId > 0) {
			progressDrawable = context.getResources().getDrawable(
					progressDrawableResId);
		}

		// check that scaletype is set
		String scaleType = attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/android", "scaleType");

		if (scaleType != null) {

			// Maps the integer form of android:scaleType to ImageView.ScaleType; values outside 0
			// to 7 leave the default CENTER_CROP. A non-numeric value throws
			// NumberFormatException.
			switch (Integer.parseInt(scaleType)) {
			case 0:
				mScaleType = ScaleType.MATRIX;
				break;
			case 1:
				mScaleType = ScaleType.FIT_XY;
				break;
			case 2:
				mScaleType = ScaleType.FIT_START;
				break;
			case 3:
				mScaleType = ScaleType.FIT_CENTER;
				break;
			case 4:
				mScaleType = ScaleType.FIT_END;
				break;
			case 5:
				mScaleType = ScaleType.CENTER;
				break;
			case 6:
				mScaleType = ScaleType.CENTER_CROP;
				break;
			case 7:
				mScaleType = ScaleType.CENTER_INSIDE;
				break;
			}
		} else {
			// A null scale type means the image view keeps its own scale type; every use below
			// checks for null first.
			mScaleType = null;
		}

		String strImageType = attrs.getAttributeValue(
				"http://dradetia.com/event/schema", "imageType");

		// Type 0 means a plain file name; type 1 adds the "artist_" prefix when reading and
		// writing local and asset paths.
		int imageType = 0;

		if (strImageType != null) {
			imageType = Integer.parseInt(strImageType);
		}

		String strResize = attrs.getAttributeValue(
				"http://dradetia.com/event/schema", "resize");

		if (strResize != null) {
			// Only "true" in any case sets resize; otherwise the field keeps its default false.
			boolean resize = Boolean.valueOf(strResize);

			if (resize) {
				mResize = true;
			}
		}

		// load url and name
		String imageName = attrs.getAttributeValue(
				"http://dradetia.com/event/schema", "imageName");

		if (imageName == null) {
			// Missing attributes become empty strings, which loadImage treats the same as unset.
			imageName = "";
		}

		String imageUrl = attrs.getAttributeValue(
				"http://dradetia.com/event/schema", "imageUrl");

		if (imageUrl == null) {
			imageUrl = "";
		}

		boolean autoLoad = attrs.getAttributeBooleanValue(
				"http://dradetia.com/event/schema", "autoLoad", false);

		initialize(context, imageName, imageType, imageUrl, progressDrawable,
				autoLoad);
	}

	/**
	 * specify a name, url and progress drawable for this image view
	 *
	 * @param imageName
	 *            the path or on device or on server
	 * @param imageUrl
	 *            the path on server to load image if no resource found
	 * @param progressDrawable
	 *            the drawable to show during image load
	 */
	public WebImageView(Context context, String imageName, int imageType,
			String imageUrl, Drawable progressDrawable, boolean autoLoad) {
		super(context);

		initialize(context, imageName, imageType, imageUrl, progressDrawable,
				autoLoad);
	}

	/**
	 * specify a name and url for this image view
	 *
	 * @param imageName
	 *            the path or on device or on server
	 * @param imageUrl
	 *            the path on server to load image if no resource found
	 */
	public WebImageView(Context context, String imageName, int imageType,
			String imageUrl, boolean autoLoad) {
		super(context);

		initialize(context, imageName, imageType, imageUrl, null, autoLoad);
	}

	private void initialize(Context context, String imageName, int imageType,
			String imageUrl, Drawable progressDrawable, boolean autoLoad) {

		mImageUrl = imageUrl;
		mImageName = imageName;
		mImageType = imageType;
		mProgressDrawable = progressDrawable;
		mContext = context;
		mNoCache = false;

		// Applies a 500 ms fade to whichever child is shown next.
		AlphaAnimation flipInAnimation = new AlphaAnimation(0f, 1f);
		flipInAnimation.setDuration(500L);
		setInAnimation(flipInAnimation);

		// Order matters: the spinner must be index 0 and the image index 1 to match the
		// setDisplayedChild calls.
		addLoadingSpinnerView(context);
		addImageView(context);

		if (autoLoad && mImageUrl != null) {
			loadImage();
		}
	}

	private void addLoadingSpinnerView(Context context) {
		mLoadingSpinner = new ProgressBar(context);
		mLoadingSpinner.setIndeterminate(true);

		// set the progress drawable if available
		if (mProgressDrawable == null) {
			// With no custom drawable the spinner's own drawable is kept, so the intrinsic size
			// used below is never taken from null.
			mProgressDrawable = mLoadingSpinner.getIndeterminateDrawable();
		} else {
			mLoadingSpinner.setIndeterminateDrawable(mProgressDrawable);

			// check if its an animation drawable and start it
			if (mProgressDrawable instanceof AnimationDrawable) {
				AnimationDrawable animation = (AnimationDrawable) mProgressDrawable;
				animation.start();
			}
		}

		// The spinner is sized to the drawable's intrinsic size, not stretched to fill this view.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				mProgressDrawable.getIntrinsicWidth(),
				mProgressDrawable.getIntrinsicHeight());

		params.gravity = Gravity.CENTER;

		this.addView(mLoadingSpinner, 0, params);
	}

	private void addImageView(Context context) {
		// create and initialize the image view
		mImageView = new ImageView(context);

		FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);

		imageViewParams.gravity = Gravity.CENTER;

		this.addView(mImageView, 1, imageViewParams);
	}

	public void loadImage() {

		mIsLoaded = false;
		StringBuilder path = new StringBuilder();

		// look locally or remotely depending
		if (mImageName != null && !mImageName.equalsIgnoreCase("")
				&& mImageType != 0) {

			// check for file locally
			path.append(mContext.getFilesDir().getPath());
			path.append("/");

			// append the type
			switch (mImageType) {
			case 1:
				path.append("artist_");
				path.append(mImageName);
				break;
			// Types other than 1 add nothing, so the path is just the files directory.
			default:
				break;
			}

			File f = new File(path.toString());
			Drawable d;

			// If the file exists but cannot be decoded, nothing is shown and the spinner stays.
			if (f.exists()) {
				d = Drawable.createFromPath(path.toString());
				if (d != null) {
					if (mScaleType != null)
						mImageView.setScaleType(mScaleType);
					mImageView.setImageDrawable(d);
					setDisplayedChild(1);
					mIsLoaded = true;
				}
			} else {
				path = new StringBuilder();

				// look in the bundled assets
				switch (mImageType) {
				case 1:
					path.append("client/artists/");
					path.append(mImageName);
					break;
				default:
					break;
				}

				try {
					if (mScaleType != null)
						mImageView.setScaleType(mScaleType);

					InputStream ims = mContext.getAssets().open(
							path.toString());
					Bitmap bmp = BitmapFactory.decodeStream(ims);
					ims.close();
					mImageView.setImageBitmap(bmp);
					setDisplayedChild(1);
					mIsLoaded = true;
				} catch (IOException ex) {

					// Only a missing asset reaches the network; with no url the placeholder is
					// shown instead.
					if (mImageUrl != null && !mImageUrl.equalsIgnoreCase("")) {
						makeRequest(7, 7, mImageUrl,
								null, true, false);
					} else {

						mImageView.setScaleType(ScaleType.CENTER);
						mImageView.setImageResource(R.drawable.c_nophoto);
						setDisplayedChild(1);
					}
				}
			}
		} else if (mImageUrl != null && !mImageUrl.equalsIgnoreCase("")) {

			// Type 0 with a url checks for a cached copy under the bare name before downloading;
			// with no name it is cached under the url's file name.
			if (mImageType == 0) {
				if (mImageName == null || mImageName.equals(""))
					mImageName = mImageUrl.substring(mImageUrl.lastIndexOf("/") + 1);
				// check for file locally
				path.append(mContext.getFilesDir().getPath());
				path.append("/");
				path.append(mImageName);

				File f = new File(path.toString());
				Drawable d;

				if (f.exists()) {
					d = Drawable.createFromPath(path.toString());
					if (d != null) {
						if (mScaleType != null)
							mImageView.setScaleType(mScaleType);
						mImageView.setImageDrawable(d);
						setDisplayedChild(1);
						mIsLoaded = true;
					}
				} else {
					makeRequest(7, 7, mImageUrl, null,
							true, false);
				}
			} else {
				mImageName = mImageUrl.substring(mImageUrl.lastIndexOf("/") + 1);
				makeRequest(7, 7, mImageUrl, null,
						true, false);
			}
		} else {
			mImageView.setScaleType(ScaleType.CENTER);
			mImageView.setImageResource(R.drawable.c_nophoto);
			setDisplayedChild(1);
		}

	}

	public void loadImage(String fileName, int imageType, String url) {
		mImageName = fileName;
		mImageUrl = url;
		mImageType = imageType;
		loadImage();
	}

	public boolean isLoaded() {
		return mIsLoaded;
	}

	/*********************************************************************
	 * Getters / Setters
	 *********************************************************************/

	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
	}

	public void setImageData(String fileName, int imageType, String url) {
		mImageName = fileName;
		mImageUrl = url;
		mImageType = imageType;
	}

	public void setItemID(long id) {
		mItemID = id;
	}

	public void setImageType(int type) {
		mImageType = type;
	}

	public void setScaleType(ScaleType s) {
		mScaleType = s;
	}

	public void setResize(boolean value) {
		mResize = value;
	}

	public void setNoCache(boolean value) {
		mNoCache = value;
	}

	public void setProgressDrawable(Drawable drawable) {
		mProgressDrawable = drawable;
	}

	public void setNoImageDrawable(int id) {
		mImageView.setImageDrawable(getContext().getResources().getDrawable(id));
		setDisplayedChild(1);
	}

	/*********************************************************************
	 * Event Handlers
	 *********************************************************************/
	@Override
	public void reset() {
		super.reset();
		setDisplayedChild(0);
	}

	/**
	 * Shows the downloaded image and caches it on the device
	 *
	 * @param success
	 *            true if the task completed without exception
	 * @param typeId
	 *            the type of request which was made
	 * @param request
	 *            the completed request holding the image
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onResponseCompleted(boolean success, int typeId, int userId,
			int ticket, Request request) {

		switch (typeId) {
		case 7:

			// typeId 7 is the image request that loadImage queues; any other type is ignored.
			if (success && request.response != null) {

				Bitmap bmp = (Bitmap) request.response;

				if (mResize) {
					int width = bmp.getWidth();
					int height = bmp.getHeight();

					ViewGroup.LayoutParams layout = getLayoutParams();

					// calculate the scale to fit the layout width; match_parent fits the width the
					// view is laid out at, and wrap_content keeps the image's own width
					int fitWidth = layout.width > 0 ? layout.width
							: (layout.width == ViewGroup.LayoutParams.MATCH_PARENT && getWidth() > 0 ? getWidth() : width);
					float scaleFactor = ((float) fitWidth) / ((float) width);

					// createa matrix for the manipulation
					Matrix matrix = new Matrix();

					// resize the bit map
					matrix.postScale(scaleFactor, scaleFactor);

					// recreate the new Bitmap
					Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0,
							width, height, matrix, true);

					if (mScaleType != null)
						mImageView.setScaleType(mScaleType);

					mImageView.setImageBitmap(resizedBitmap);

					// The resized bitmap is what gets cached, not the downloaded original.
					bmp = resizedBitmap;
				} else {

					if (mScaleType != null)
						mImageView.setScaleType(mScaleType);

					mImageView.setImageBitmap(bmp);
				}

				mIsLoaded = true;

				// Write file
				StringBuilder nameOfFileToWrite = new StringBuilder();

				// The file name must match the one loadImage looks for, or the cached copy is
				// never found.
				switch (mImageType) {
				case 0:
					nameOfFileToWrite.append(mImageName);
					break;
				case 1:
					nameOfFileToWrite.append("artist_");
					nameOfFileToWrite.append(mImageName);
					break;
				default:
					break;
				}

				if (!mNoCache) {
					boolean cached = false;
					try {
						FileOutputStream fOut = mContext.openFileOutput(
								nameOfFileToWrite.toString(),
								Context.MODE_PRIVATE);

						try {
							// Any name containing "png" is saved as PNG; everything else is saved
							// as JPEG at quality 100.
							if (mImageName.indexOf("png") != -1) {
								cached = bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
							} else {
								cached = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
							}

							fOut.flush();
						} finally {
							fOut.close();
						}
					} catch (Exception ex) {
						cached = false;
						ex.printStackTrace();
					}

					// The database row is updated only when the file was written and an item id
					// was set.
					if (cached && mItemID != -1) {
						DatabaseHelper db = new DatabaseHelper(mContext);

						try {
							db.openDataBase();
						} catch (SQLException sqle) {
							throw sqle;
						}

						db.updateImage(mImageType, mItemID, mImageName);

						db.close();
					}
				}

			} else {
				// no image show no photo view
				mImageView.setScaleType(ScaleType.CENTER);
				mImageView.setImageResource(R.drawable.c_nophoto);
			}

			// Runs on both success and failure, so the spinner never stays visible after a
			// response.
			setDisplayedChild(1);
			break;
		}
	}
}
