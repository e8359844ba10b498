/*
 * Shows a box's table of contents through a TOCAdapter and lets the user open or search it. Items
 * come from the "itemsString" argument when it parses as a JSON array, otherwise from BoxService
 * for the "boxID" argument. That array is kept in mItems so that closing a search can restore it.
 * Tapping a document checks its expiry, copies it through BoxService and hands it to a PDF viewer.
 * Tapping anything else broadcasts the same boxID and itemsString keys with the item's children.
 * Search results replace the adapter's items in place, so the adapter created by loadData must
 * exist before any search runs.
 */
package com.dallalio.traumachirurgie;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TOCFragment extends Fragment implements
		SearchView.OnQueryTextListener, SearchView.OnCloseListener,
		View.OnFocusChangeListener {
	private ListView mListView;
	private SearchView mSearchView;
	/**
	 * Kept so that a new long press, search focus or onPause can cancel the toast currently
	 * showing.
	 */
	private Toast mToast;
	private int mBoxID;
	/**
	 * The unfiltered contents. Search results never overwrite this, so onClose can put it back.
	 */
	private JSONArray mItems;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Detect list view
		mListView = getView().findViewById(R.id.list_view);

		// Load data
		mBoxID = getArguments().getInt("boxID");

		// Use items passed in the arguments, if any
		String itemsString = getArguments().getString("itemsString");
		if (itemsString != null) {
			try {
				JSONTokener tokener = new JSONTokener(itemsString);
				// A JSONException leaves mItems null, which falls through to loading from
				// BoxService below.
				mItems = (JSONArray) tokener.nextValue();
			} catch (JSONException e) {
				// No need to worry, we'll reload data
			}
		}

		if (mItems == null) {
			// Load fresh data
			mItems = BoxService.getInstance(getActivity()).getTOCForBox(mBoxID);
		}

		// Fill list view
		loadData(mItems);

		// List view listener
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Get selected item
				JSONObject item = ((JSONObject) parent.getAdapter().getItem(
						position));

				if (item.optString("type").equals("document")) {
					// Check if document expired
					String expiresDateString = item.optString("expires_time");
					// optString gives an empty string when expires_time is missing, and an empty
					// value skips the expiry check entirely.
					if (expiresDateString != null
							&& expiresDateString.length() > 0) {
						// Parse date
						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");

						Date expiresDate;
						try {
							// The text is read as yyyy-MM-dd HH:mm:ss in the device's default time
							// zone. An unparseable value ends the tap without opening the document
							// or showing any message.
							expiresDate = dateFormat.parse(expiresDateString);
						} catch (ParseException e) {
							return;
						}

						// Check old
						Date now = new Date();

						// Only a moment strictly before now blocks opening; an expiry equal to the
						// current time still opens.
						if (expiresDate.before(now)) {
							// Show alert
							AlertDialogFragment alert = AlertDialogFragment
									.newInstance(
											"Document verlopen",
											"Dit document is verlopen. Mogelijk is er een update van de map beschikbaar met een nieuwe versie van dit document.",
											null, "OK");
							alert.show(getFragmentManager(), null);
							return;
						}
					}

					// Document
					// Copy document for viewing
					String fileName = item.optString("filename");
					// A null result is treated as the file not being present in this box.
					File document = BoxService.getInstance(getActivity())
							.copyDocumentForViewing(mBoxID, fileName);

					// Check if document exists
					if (document == null) {
						// Document is missing
						AlertDialogFragment alert = AlertDialogFragment
								.newInstance(
										"Document niet beschikbaar",
										"Het document dat u heeft gekozen is niet beschikbaar in deze map. Neem contact op met de beheerder van deze map.",
										null, "OK");
						alert.show(getFragmentManager(), null);
					} else {
						// Show added file as PDF
						Uri uri = Uri.fromFile(document);
						// Opening is left to any installed app that accepts application/pdf for a
						// file URI.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(uri, "application/pdf");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						try {
							// If no app handles the intent, the catch below shows an alert instead
							// of letting the exception escape.
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// No app on the device can show PDF files
							AlertDialogFragment alert = AlertDialogFragment
									.newInstance(
											"Geen PDF-lezer",
											"Er is geen app geïnstalleerd waarmee PDF-documenten geopend kunnen worden. Installeer een PDF-lezer om dit document te bekijken.",
											null, "OK");
							alert.show(getFragmentManager(), null);
						}
					}
				} else {
					// Chapter or folder
					Intent intent = new Intent(
							"BoxOrFolderSelectedNotification");
					intent.putExtra("boxID", mBoxID);
					intent.putExtra("title", item.optString("title"));
					// The children travel as JSON text under the same "itemsString" key this
					// fragment reads from its arguments, together with the same boxID.
					intent.putExtra("itemsString", BoxService.itemsOf(item)
							.toString());
					LocalBroadcastManager.getInstance(getActivity())
							.sendBroadcast(intent);
				}
			}
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Get item
				JSONObject item = ((JSONObject) parent.getAdapter().getItem(
						position));

				// Show toast with title and optional subtitle
				String title = item.optString("title");
				String subtitle = item.optString("subtitle");

				String message = title;

				// The subtitle goes on a second line only when it is non-empty, so a title-only
				// toast has no trailing newline.
				if (subtitle != null && subtitle.length() > 0) {
					message += "\n" + subtitle;
				}

				// Cancelling first keeps repeated long presses from queueing toasts one after
				// another.
				if (mToast != null) {
					mToast.cancel();
				}

				mToast = Toast.makeText(getActivity(), message,
						Toast.LENGTH_LONG);
				mToast.show();

				// Returning true consumes the long press, so no normal click follows it.
				return true;
			}
		});

		// Update boxes
		BoxService.getInstance(getActivity()).updateBoxes();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Enable action buttons
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_toc, container, false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// Inflate the menu
		menuInflater.inflate(R.menu.fragment_toc, menu);

		// Configure search view
		MenuItem searchItem = menu.findItem(R.id.search_view);
		mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		SearchView.SearchAutoComplete editText = mSearchView
				.findViewById(R.id.search_src_text);

		// The hint colour and query hint are applied only when the search text field is found by
		// that id.
		if (editText != null) {
			editText.setHintTextColor(getResources().getColor(
					R.color.theme_color_bar_text));
			mSearchView.setQueryHint("Zoek in deze map");
		}

		// This fragment is its own focus, query and close listener, and focus decides when
		// searching happens.
		mSearchView.setOnQueryTextFocusChangeListener(this);
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setOnCloseListener(this);

		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Clean up toast
		if (mToast != null) {
			// Stops a long-press toast from staying on screen after the fragment is paused.
			mToast.cancel();
		}
	}

	private void loadData(JSONArray items) {
		TOCAdapter adapter = new TOCAdapter(getActivity(), items);
		mListView.setAdapter(adapter);
	}

	private void reloadData(JSONArray items) {
		TOCAdapter adapter = (TOCAdapter) mListView.getAdapter();
		// Reuses the adapter built by loadData. notifyDataSetChanged makes the list recount its
		// rows for the new array.
		adapter.setItems(items);
		adapter.notifyDataSetChanged();
	}

	private void searchFor(String searchString) {
		JSONArray items = new JSONArray();

		// An empty query leaves items empty, so the list shows no rows rather than the full
		// contents.
		if (searchString.length() > 0) {
			// Let's go ahead and put the query in lowercase to make comparing
			// easier
			String lowerCaseSearchString = searchString.toLowerCase();

			// Find all items
			JSONArray itemsArray = BoxService.getInstance(getActivity())
					.getDocumentsForBox(mBoxID);

			// Matching runs over BoxService's documents for the whole box id, not over mItems.
			for (int i = 0; i < itemsArray.length(); i++) {
				JSONObject document = itemsArray.optJSONObject(i);

				// Look in title
				String title = document.optString("title");

				// Title and subtitle match on a case-insensitive substring, so the query "knee"
				// matches a title "Knee surgery". The continue statements and the break add each
				// document at most once.
				if (title.toLowerCase().contains(lowerCaseSearchString)) {
					items.put(document);
					continue;
				}

				// Look in subtitle
				if (document.optString("subtitle") != null) {
					String subtitle = document.optString("subtitle");
					if (subtitle.toLowerCase()
							.contains(lowerCaseSearchString)) {
						items.put(document);
						continue;
					}
				}

				if (document.optJSONArray("tags") != null) {
					// Look in tags
					JSONArray tags = document.optJSONArray("tags");

					for (int j = 0; j < tags.length(); j++) {
						String tag = tags.optString(j);
						// Tags must equal the lowercased query exactly and are not lowercased
						// themselves. So "knee" matches a tag "knee" but not "Knee" or "kneecap".
						if (tag.equals(lowerCaseSearchString)) {
							items.put(document);
							break;
						}
					}
				}
			}
		}

		// Reload list view
		reloadData(items);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			// Hide toast
			if (mToast != null) {
				mToast.cancel();
			}

			// Search again with the existing query
			String query = mSearchView.getQuery().toString();
			// Gaining focus reruns the search for the current query, so an empty query clears the
			// list as soon as the field is focused.
			onQueryTextChange(query);
		}
	}

	/**
	 * Submit is consumed and ignored because searching already happens on every text change.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Ignore submit
		return true;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		// Only search while the search view has focus
		if (mSearchView != null && mSearchView.hasFocus()) {
			searchFor(query);
		}

		return true;
	}

	@Override
	public boolean onClose() {
		// Search closed
		reloadData(mItems);
		// Returning false lets the SearchView carry out its default close behaviour after the full
		// list has been restored.
		return false;
	}
}
