/*
 * Shows the messages held by MessageService, sorted newest first, and keeps them current. While
 * the fragment is resumed, a local receiver reloads the list on
 * "NewMessagesAvailableNotification", and onResume also asks the service to check for new
 * messages. Tapping a row broadcasts "MessageSelectedNotification" with the text and formatted
 * date, marks the message read and reloads. The menu can mark all messages read. loadData creates
 * the adapter once in onActivityCreated, and every later refresh goes through reloadData, which
 * casts and reuses that adapter and so depends on loadData having run first.
 */
package com.dallalio.traumachirurgie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesFragment extends Fragment {
	private ListView mListView;
	/**
	 * Held as a field so onPause unregisters the same instance that onResume registered.
	 */
	private BroadcastReceiver mNewMessagesAvailableReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reloadData();
		}
	};

	final static private String TIME_SENT_KEY = "time_sent";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Enable action buttons
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_messages, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Detect list view
		mListView = getView().findViewById(R.id.list_view);

		// List view listener
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Get selected message
				JSONObject message = ((JSONObject) mListView.getAdapter()
						.getItem(position));
				String messageString = message.optString("message");
				String dateString = message.optString(TIME_SENT_KEY);
				dateString = MessagesAdapter.formatDateString(dateString);

				// Broadcast notification
				Intent intent = new Intent("MessageSelectedNotification");
				// Receivers get the display form of the date, not the raw time_sent value.
				intent.putExtra("date", dateString);
				intent.putExtra("message", messageString);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
						intent);

				// Mark as read
				int messageID = message.optInt("id");
				// After marking, the reload below re-reads the service's messages so this row's
				// unread icon is hidden.
				MessageService.getInstance(getActivity()).markMessageAsRead(
						messageID);

				// Update
				reloadData();
			}
		});

		// Load data
		loadData();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Register local broadcast receiver
		IntentFilter newMessagesFilter = new IntentFilter(
				"NewMessagesAvailableNotification");
		// Registered only between onResume and onPause, so notifications sent while the fragment
		// is paused cause no reload here.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mNewMessagesAvailableReceiver, newMessagesFilter);

		// Start new messages check
		MessageService.getInstance(getActivity()).checkForNewMessages();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregister local broadcast receiver
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mNewMessagesAvailableReceiver);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.fragment_messages, menu);
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.mark_all_as_read_button:
			MessageService.getInstance(getActivity()).markAllMessagesAsRead();
			reloadData();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	private JSONArray getMessages() {
		// The service's array is copied into a list because JSONArray cannot be sorted in place.
		// The order in the service's array is left unchanged.
		JSONArray oldMessages = MessageService.getInstance(getActivity())
				.getMessages();

		ArrayList<JSONObject> messagesList = new ArrayList<JSONObject>();

		for (int i = 0; i < oldMessages.length(); i++) {
			messagesList.add(oldMessages.optJSONObject(i));
		}

		Collections.sort(messagesList, new MessageComparator());

		return new JSONArray(messagesList);
	}

	private void loadData() {
		// Get data
		JSONArray jsonMessages = getMessages();

		MessagesAdapter adapter = new MessagesAdapter(getActivity(),
				jsonMessages);
		mListView.setAdapter(adapter);
	}

	private void reloadData() {
		// Get data
		JSONArray jsonMessages = getMessages();

		// Reload data in existing adapter
		MessagesAdapter adapter = (MessagesAdapter) mListView.getAdapter();
		// The adapter is taken from the list view, so loadData must already have set it.
		adapter.setMessages(jsonMessages);
		adapter.notifyDataSetChanged();
	}

	// Sorts messages newest first
	private class MessageComparator implements Comparator<JSONObject> {
		@Override
		public int compare(JSONObject a, JSONObject b) {
			String valueA = a.optString(TIME_SENT_KEY);
			String valueB = b.optString(TIME_SENT_KEY);
			// The arguments are swapped to get descending order. For time_sent strings in the
			// zero-padded yyyy-MM-dd HH:mm:ss form that formatDateString reads, text order matches
			// time order. A missing time_sent becomes an empty string and sorts last.
			return valueB.compareTo(valueA);
		}
	}
}
