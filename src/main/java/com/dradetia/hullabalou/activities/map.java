/*
 * Shows a pannable, zoomable window onto one large map bitmap that fills the screen. The activity
 * builds a MapImageView and lays ZoomControls over it. Those buttons call zoomIn and zoomOut and
 * use the returned limit flag to enable or disable themselves. The view turns drag deltas into a
 * source rectangle in bitmap pixels and stretches that rectangle over the whole display. A delayed
 * handler message marks a held press, and the rest of that gesture then stops panning. The bitmap
 * and display are static and shared, and display must be set before the view is built.
 */
package com.dradetia.hullabalou.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ZoomControls;

import com.dradetia.hullabalou.R;
import com.dradetia.hullabalou.data.DatabaseHelper;
import com.dradetia.hullabalou.data.Request;
import com.dradetia.hullabalou.util.ErrorReporter;

import java.util.Date;

public class map extends BaseActivity {

	/**
	 * Shared by all instances. The view constructor or onResume decodes it when needed, and
	 * onPause recycles it and sets it to null.
	 */
	private static Bitmap bmLargeImage = null;
	private static int displayWidth = 0;
	private static int displayHeight = 0;
	private static Display display = null;

	private DatabaseHelper db;
	private SharedPreferences mSettings;

	private int mLogID;

	public static class MapImageView extends View {

		private static final int MAXZOOMLEVEL = 6;
		private static final float ZOOMFACTOR = 0.8f;

		private static Rect displayRect = null;
		private Rect scrollRect = null; 
		private float scrollRectX = 0.f;
		private float scrollRectY = 0.f;
		private float scrollByX = 0.f;
		private float scrollByY = 0.f;
		private float startX = 0.f;
		private float startY = 0.f;
		private float downX = 0.f;
		private float downY = 0.f;

		private boolean isLongPress = false;
		private boolean hasNotMoved = true;

		static final int MSG_LONG_PRESS = 1;
		private static final long tapTime = ViewConfiguration.getTapTimeout();
		private static final long longPressTime = ViewConfiguration.getLongPressTimeout();
		/**
		 * Squared so that the move test can compare squared distances without taking a square
		 * root.
		 */
		private static int scaledTouchSlopSquared = 0;

		private boolean zoom = false;

		/**
		 * Centre of the visible area in bitmap pixels. The clamps keep it at least half a viewport
		 * away from every bitmap edge.
		 */
		private float bmRefPtX = 0;
		private float bmRefPtY = 0;

		/**
		 * Bitmap pixels per screen pixel: 1 at zoom level 0 and 1/0.8^n at level n, which is about
		 * 3.81 at level 6.
		 */
		private float currentZoom = 1;
		private int zoomLevel = 0;
		private float scaledWidth = 0.f;
		private float scaledHeight = 0.f;

		private Handler messageHandler = new LongPressHandler(this);

		public MapImageView(Context context) {
			super (context);

			// Reads display, so onCreate must assign it first. At zoom level 0 the source
			// rectangle is exactly one screen in size.
			scaledWidth = displayWidth = display.getWidth();
			scaledHeight = displayHeight = display.getHeight();
			displayRect = new Rect(0, 0, displayWidth, displayHeight);
			scrollRect = new Rect(0, 0, displayWidth, displayHeight);

			if (bmLargeImage == null)
				bmLargeImage = BitmapFactory.decodeResource(getResources(), R.drawable.c_map);

			// Integer division happens before widening to float, so an odd width of 481 gives 240;
			// the view starts at the bitmap's top-left corner.
			bmRefPtX = displayWidth / 2;
			bmRefPtY = displayHeight / 2;

			ViewConfiguration vc = ViewConfiguration.get(context);
			scaledTouchSlopSquared = vc.getScaledTouchSlop() * vc.getScaledTouchSlop();
		}

		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				startX = downX = event.getX();
				startY = downY = event.getY();
				isLongPress = false;
				// Any earlier pending long press is dropped. The new one fires tapTimeout plus
				// longPressTimeout after the down time, on the uptime clock that both MotionEvent
				// and Handler use.
				messageHandler.removeMessages(MSG_LONG_PRESS);
				messageHandler.sendEmptyMessageAtTime(MSG_LONG_PRESS,
                     event.getDownTime() + tapTime + longPressTime);
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				isLongPress = false;
				// Resetting this makes every new gesture pass the touch-slop test again.
				hasNotMoved = true;
				messageHandler.removeMessages(MSG_LONG_PRESS);
				break;

			case MotionEvent.ACTION_MOVE:
				// Once the long press has fired, the rest of the gesture is ignored and the map
				// stays put.
				if (!isLongPress) {
					float currentX = event.getX();
					float currentY = event.getY();
					// Delta in screen pixels since the last applied position; onDraw scales it by
					// currentZoom into bitmap pixels.
					scrollByX = currentX - startX;
					scrollByY = currentY - startY;

					// only do long press if hasn't moved since down
					if (hasNotMoved) {
						int deltaX = (int) (currentX - downX);
						int deltaY = (int) (currentY - downY);
						int distance = (deltaX * deltaX) + (deltaY * deltaY);
						
						// Example: a slop of 16 gives 256. A move of (10,12) squares to 244 and is
						// still a press, while (12,12) gives 288, which starts the pan and cancels
						// the long press. That first redraw applies the whole distance from the
						// down point.
						if (distance > scaledTouchSlopSquared) {
							hasNotMoved = false;
							messageHandler.removeMessages(MSG_LONG_PRESS);

							startX = currentX;
							startY = currentY;
							this.invalidate();
						}
					}
					else {
						// Later moves are measured from the previous event, so each redraw shifts
						// the map by only the newest delta.
						startX = currentX;
						startY = currentY;
						this.invalidate();
					}
				}
				break;
			}

			// Every event is consumed, so the view keeps receiving the MOVE and UP events of the
			// gesture.
			return true;
		}	

		void handleLongPress() {
			isLongPress = true;
		}

		public boolean zoomOut() {
			boolean hitLimit = false;
			// Example with a 480-pixel display: level 1 shows 600 bitmap pixels across and level 2
			// shows 750. Level 6 is the limit, and the caller then disables the button.
			zoomLevel++;
			currentZoom /= ZOOMFACTOR;
			if (zoomLevel == MAXZOOMLEVEL)
				hitLimit = true;

			scaledWidth = currentZoom * displayWidth;
			scaledHeight = currentZoom * displayHeight;

			// Re-centring after the resize keeps the larger viewport inside the bitmap.
			bmRefPtX = clamp(bmRefPtX, scaledWidth/2, bmLargeImage.getWidth() - scaledWidth / 2);
			bmRefPtY = clamp(bmRefPtY, scaledHeight/2, bmLargeImage.getHeight() - scaledHeight / 2);
			zoom = true;
			this.invalidate();
			return hitLimit;
		} 

		public boolean zoomIn() {
			boolean hitLimit = false;
			zoomLevel--;
			currentZoom *= ZOOMFACTOR;
			if (zoomLevel == 0) {
				hitLimit = true;
				// Snapping to exactly 1.0 at level 0 removes the rounding left by repeated
				// multiplying and dividing by 0.8.
				currentZoom = 1.0f;
			}

			scaledWidth = currentZoom * displayWidth;
			scaledHeight = currentZoom * displayHeight;
			bmRefPtX = clamp(bmRefPtX, scaledWidth/2, bmLargeImage.getWidth() - scaledWidth / 2);
			bmRefPtY = clamp(bmRefPtY, scaledHeight/2, bmLargeImage.getHeight() - scaledHeight / 2);
			zoom = true;

			this.invalidate();
			return hitLimit;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int roundedScaledWidth = 0;
			int roundedScaledHeight = 0;
			float X = 0.f;
			float Y = 0.f;

			if (zoom) {
				X = bmRefPtX - scaledWidth / 2;
				Y = bmRefPtY - scaledHeight / 2;
				zoom = false;
			}
			else {
				// Subtracting moves the source rectangle against the finger. A 10-pixel drag to
				// the right at zoom 2 shifts it 20 bitmap pixels left, so the map follows the
				// finger.
				X = scrollRectX - scrollByX * currentZoom;
				Y = scrollRectY - scrollByY * currentZoom;
				bmRefPtX -= scrollByX * currentZoom;
				bmRefPtY -= scrollByY * currentZoom;
				// Applied once; a redraw without a new move keeps the map where it is.
				scrollByX = 0;
				scrollByY = 0;

				// ensure in bounds
				bmRefPtX = clamp(bmRefPtX, scaledWidth/2, bmLargeImage.getWidth() - scaledWidth / 2);
				bmRefPtY = clamp(bmRefPtY, scaledHeight/2, bmLargeImage.getHeight() - scaledHeight / 2);
			}

			// The top-left corner is clamped separately so the source rectangle stays on the
			// bitmap. For example, a 1000-pixel-wide bitmap with a 600-pixel viewport allows X
			// from 0 to 400.
			X = clamp(X, 0, bmLargeImage.getWidth() - scaledWidth);
			Y = clamp(Y, 0, bmLargeImage.getHeight() - scaledHeight);

			// Truncating to int can drop up to one bitmap pixel of width; drawBitmap stretches the
			// rectangle over displayRect either way.
			roundedScaledWidth = (int) scaledWidth;
			roundedScaledHeight = (int) scaledHeight;
			scrollRect.set((int)X, (int)Y, (int)X + roundedScaledWidth, (int)Y + roundedScaledHeight);

			Paint paint = new Paint();
			canvas.drawBitmap(bmLargeImage, scrollRect, displayRect, paint);
			
			// Saved as the base for the next frame's scroll.
			scrollRectX = X; 
			scrollRectY = Y;
		}

		/**
		 * Checks lower first, so when the bounds cross, an amount below lower still returns lower.
		 */
		private static float clamp(float amount, float lower, float upper) {
			if (amount < lower) {
				amount = lower;
			}
			else if (amount > upper) {
				amount = upper;
			}

			return amount;
		}
	}

	private MapImageView mMapImage;

	private ZoomControls mZoom;
	/**
	 * Reaching level 0 disables zoom-in, reaching level 6 disables zoom-out, and any step
	 * re-enables the opposite button.
	 */
	View.OnClickListener mZoomInClickedHandler = new View.OnClickListener() {
		public void onClick(View v) {
			if (mMapImage.zoomIn())  // true if limit reached
				mZoom.setIsZoomInEnabled(false);

			mZoom.setIsZoomOutEnabled(true);
		}
	};

	View.OnClickListener mZoomOutClickedHandler = new View.OnClickListener() {
		public void onClick(View v) {
			if (mMapImage.zoomOut())  // true if limit reached
				mZoom.setIsZoomOutEnabled(false);

			mZoom.setIsZoomInEnabled(true);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setRunCallbackOnUiThread(true);
		super.onCreate(savedInstanceState);

		// Crash Logging Handler
		final ErrorReporter reporter = ErrorReporter.getInstance();
		reporter.Init(this);

		// Database Handler
		db = new DatabaseHelper(this);

		// Settings
		mSettings = getSharedPreferences("settings", MODE_PRIVATE);

		// Device display
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// display must already be assigned above, because this constructor reads the screen size
		// from it.
		mMapImage = new MapImageView(this);
		setContentView(mMapImage);

		mZoom = new ZoomControls(this);
		mZoom.setIsZoomInEnabled(false);  // starts fully zoomed in
		mZoom.setOnZoomInClickListener(mZoomInClickedHandler);
		mZoom.setOnZoomOutClickListener(mZoomOutClickedHandler);
		// A fixed 200 by 100 pixel box added on top of the map view, which already fills the
		// content area.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(200, 100);
		addContentView(mZoom, params);
	}

	@Override
	protected void onPause() {
		super.onPause();

		try {
			db.openDataBase();
		}
		catch (SQLException sqle) {
			throw sqle;
		}

		// Analytics Logging
		long cur = new Date().getTime();
		// Closes the analytics row that onResume opened by stamping the leave time on mLogID.
		db.updateAnalytic(mLogID, cur);

		db.close();

		// Memory Release
		if (bmLargeImage != null) {
			// Frees the bitmap's memory while the screen is hidden; onResume decodes it again.
			bmLargeImage.recycle();
			bmLargeImage = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			db.openDataBase();
		}
		catch (SQLException sqle) {
			throw sqle;
		}

		// Analytics Logging
 		long cur = new Date().getTime();
		// Opens a new analytics row on each visit and keeps its id for onPause to update.
		mLogID = db.insertAnalytic(mSettings.getString("DeviceID", ""),
		                           mSettings.getString("MAC", ""),
		                           cur, "Map", 6);

		db.close();

		// Replaces the bitmap recycled by the last onPause. The view keeps its zoom and scroll
		// fields.
		if (bmLargeImage == null)
			bmLargeImage = BitmapFactory.decodeResource(getResources(), R.drawable.c_map);
	}


	@Override
	public void onResponseCompleted(boolean success, int typeId, int userId, int ticket, Request r) {
	}

	@Override
	public void addCachedRequests() {
	}

	// Menu item Handlers
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = true;

		switch (item.getItemId()) {
		case R.id.mnu_lineup:
			Intent intent_lineup = new Intent(this, lineup.class);
			startActivity(intent_lineup);
			break;
		case R.id.mnu_favorite:
			Intent intent_favorite = new Intent(this, favorite.class);
			startActivity(intent_favorite);
			break;
		case R.id.mnu_more:
			Intent intent_more = new Intent(this, more.class);
			startActivity(intent_more);
			break;
		case R.id.mnu_news:
			Intent intent_news = new Intent(this, news.class);
			startActivity(intent_news);
			break;
		default:
			// Returning false for any other item lets the default menu handling run.
			selected = false;
			break;
		}

		return selected;
	}

}
