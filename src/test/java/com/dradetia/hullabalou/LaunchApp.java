/*
 * A JUnit test that launches the app through AppRun and prints the lineup screen without asserting
 * anything. It prints the labels of the date and venue filter buttons, then one line per list row
 * with artist name, info, date and time, and venue, separated by " | ".
 */
package com.dradetia.hullabalou;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dradetia.hullabalou.activities.lineup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches the app from its launcher activity in Robolectric, with
 * the seed stand-in serving, and prints what lineup shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
	@Test
	public void launch() throws Exception {
		lineup screen = AppRun.launch();
		System.out.println("== " + screen.getLocalClassName() + " ==");
		// Each filter scroll view holds one child, the group of buttons whose labels are printed.
		print("Dates: ", (ViewGroup) ((ViewGroup) screen.findViewById(R.id.filter_date_scoll)).getChildAt(0));
		print("Venues: ", (ViewGroup) ((ViewGroup) screen.findViewById(R.id.filter_venue_scoll)).getChildAt(0));
		ListAdapter rows = screen.getListAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Each row is built fresh from the adapter, with no old view to reuse.
			View row = rows.getView(i, null, screen.getListView());
			System.out.println(text(row, R.id.artistname) + " | " + text(row, R.id.info) + " | " + text(row, R.id.datetime) + " | " + text(row, R.id.venue));
		}
	}

	private static void print(String label, ViewGroup buttons) {
		StringBuilder sb = new StringBuilder(label);
		// A null button group prints only the label.
		for (int i = 0; buttons != null && i < buttons.getChildCount(); i++)
			sb.append("[").append(((TextView) buttons.getChildAt(i)).getText()).append("] ");
		System.out.println(sb);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
