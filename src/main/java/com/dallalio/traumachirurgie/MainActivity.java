/*
 * Hosts the box's navigation in one content container. onCreate adds the top table of contents
 * once, and each later level replaces it on the back stack with its title as the entry name, so
 * onBackStackChanged can restore titles on Back. Other screens ask for navigation through local
 * broadcasts, which are received only while the activity is resumed. A box or folder choice opens
 * a new TOCFragment, and a message choice shows an alert.
 */
package com.dallalio.traumachirurgie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Opens the table of contents of the box that the box_id setting names. Folders and the messages
 * open on the back stack, each under its own title.
 */
public class MainActivity extends AppCompatActivity implements
		FragmentManager.OnBackStackChangedListener {
	/**
	 * Reads the boxID, itemsString and title extras; a missing boxID becomes 0, and a missing
	 * itemsString opens the box's whole table of contents.
	 */
	private BroadcastReceiver mBoxOrFolderSelectedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showFragment(newTOCFragment(intent.getIntExtra("boxID", 0),
					intent.getStringExtra("itemsString")),
					intent.getStringExtra("title"));
		}
	};

	private BroadcastReceiver mMessageSelectedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The message's date becomes the dialog title, and no listener is passed, so OK only
			// closes it.
			AlertDialogFragment alert = AlertDialogFragment.newInstance(
					intent.getStringExtra("date"),
					intent.getStringExtra("message"), null, "OK");
			alert.show(getSupportFragmentManager(), null);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportFragmentManager().addOnBackStackChangedListener(this);

		// On recreation the fragment manager restores its fragments itself, and adding here too
		// would stack a second copy.
		if (savedInstanceState == null) {
			// The whole table of contents of the box
			Fragment fragment = newTOCFragment(
					getResources().getInteger(R.integer.box_id), null);
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, fragment).commit();
		}
		// Called once by hand so the title is right at the start and after a restore, before any
		// back stack change happens.
		onBackStackChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();

		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		// Registered in onResume and removed in onPause, so a broadcast sent while the activity is
		// paused is not delivered.
		manager.registerReceiver(mBoxOrFolderSelectedReceiver, new IntentFilter(
				"BoxOrFolderSelectedNotification"));
		manager.registerReceiver(mMessageSelectedReceiver, new IntentFilter(
				"MessageSelectedNotification"));
	}

	@Override
	protected void onPause() {
		super.onPause();

		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		manager.unregisterReceiver(mBoxOrFolderSelectedReceiver);
		manager.unregisterReceiver(mMessageSelectedReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.messages_button) {
			showFragment(new MessagesFragment(), "Berichten");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The title of the open level: its back stack entry's name, or the app's name at the start.
	 */
	@Override
	public void onBackStackChanged() {
		FragmentManager manager = getSupportFragmentManager();
		int count = manager.getBackStackEntryCount();
		// Example: after a folder named Pols opens, the count is 1 and entry 0 supplies that
		// title; Back makes the count 0 and brings back the app name.
		setTitle(count == 0 ? getString(R.string.app_name) : manager
				.getBackStackEntryAt(count - 1).getName());
	}

	/**
	 * A level of the box: the items in itemsString, or its whole table of contents when null.
	 */
	private static Fragment newTOCFragment(int boxID, String itemsString) {
		Bundle arguments = new Bundle();
		arguments.putInt("boxID", boxID);
		arguments.putString("itemsString", itemsString);

		Fragment fragment = new TOCFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * Replacing rather than adding keeps one visible level at a time, and the title given as the
	 * entry name is what onBackStackChanged shows.
	 */
	private void showFragment(Fragment fragment, String title) {
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, fragment).addToBackStack(title)
				.commit();
	}
}
