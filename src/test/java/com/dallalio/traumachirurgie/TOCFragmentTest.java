/*
 * Tests the table-of-contents screen against the stub server. It covers chapters as disabled
 * header rows, folders with a disclosure mark, and documents opened as PDF copies. It also covers
 * alerts for documents that cannot open, empty chapters and folders, a long-press toast, and
 * search over the whole box by text and tags. The last checks are flat lists without headers and
 * an unreachable server leaving stored boxes intact; find walks the view tree to reach the search
 * widget.
 */
package com.dallalio.traumachirurgie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TOCFragmentTest extends AppTestBase {
	@Test
	public void showsChaptersAsHeadersOverTheirItems() throws Exception {
		startAppWithBoxes();

		TOCAdapter adapter = (TOCAdapter) list().getAdapter();
		// View type 1 is a header row and type 0 an item row, and headers cannot be tapped.
		assertEquals(1, adapter.getItemViewType(0));
		assertFalse(adapter.isEnabled(0));
		assertEquals(0, adapter.getItemViewType(1));
		assertEquals("Pols|Distale radius", rowText(2));
		assertEquals("Onderste extremiteit", rowText(3));
		// Only the folder row shows the disclosure view; the document row hides it.
		assertEquals(View.GONE, row(1).findViewById(R.id.disclosure_view).getVisibility());
		assertEquals(View.VISIBLE, row(2).findViewById(R.id.disclosure_view).getVisibility());
	}

	@Test
	public void documentOpensAsPdf() throws Exception {
		startAppWithBoxes();

		click(1);
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/pdf", intent.getType());
		// The intent's data is the file path of the copy made in the external cache folder.
		File copy = new File(intent.getData().getPath());
		assertEquals(mActivity.getExternalCacheDir(), copy.getParentFile());
		// Compared with the stub file's byte length, so the copy must be whole.
		assertEquals(592, copy.length());
	}

	@Test
	public void documentsThatCannotOpenShowAlerts() throws Exception {
		startAppWithBoxes();

		// Rows that cannot open are expected to raise an alert instead of starting a viewer.
		click(4);
		assertEquals("Document verlopen", alertTitle());

		click(2);
		click(0);
		assertEquals("Document niet beschikbaar", alertTitle());
		assertNull(shadowOf(mActivity).getNextStartedActivity());

		// No app can show PDF files
		mActivity.onBackPressed();
		// checkActivities(true) makes startActivity fail when no activity matches the intent, as
		// when no PDF viewer is installed.
		shadowOf(mActivity.getApplication()).checkActivities(true);
		click(1);
		assertEquals("Geen PDF-lezer", alertTitle());
	}

	@Test
	public void chaptersAndFoldersWithoutItemsAreEmpty() throws Exception {
		// A chapter without an items key and a folder without one are both expected to show as
		// empty rather than fail.
		mReplaced.put("/boxes/1/toc.json", "[{\"type\": \"chapter\", \"title\": \"A\", \"items\": "
				+ "[{\"type\": \"folder\", \"title\": \"Leeg\"}]}, {\"type\": \"chapter\", \"title\": \"B\"}]");
		startAppWithBoxes();
		// The rows are header A, its folder, and header B.
		assertEquals(3, list().getCount());
		assertEquals("B", rowText(2));

		click(1);
		assertEquals("Leeg", mActivity.getTitle());
		assertEquals(0, list().getCount());
	}

	@Test
	public void longPressShowsTitleAndSubtitle() throws Exception {
		startAppWithBoxes();

		list().getOnItemLongClickListener().onItemLongClick(list(), row(1), 1, 0);
		assertEquals("Claviculafractuur\nBehandelprotocol", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchFindsDocumentsOfTheWholeBoxAndCloseRestoresTheLevel() throws Exception {
		startAppWithBoxes();
		SearchView searchView = find(SearchView.class, mActivity.getWindow().getDecorView());
		// Opens the search field; the queries below filter as they are set, without being
		// submitted.
		searchView.setIconified(false);

		searchView.setQuery("RADIUS", false);
		assertEquals("Distale radiusfractuur|Gipsbehandeling", rowText(0));
		searchView.setQuery("protocol", false);
		assertEquals("Claviculafractuur|Behandelprotocol", rowText(0));
		searchView.setQuery("schouder", false);
		assertEquals(1, list().getCount());
		// A tag matches only as a whole
		searchView.setQuery("schou", false);
		assertEquals(0, list().getCount());
		searchView.setQuery("fractuur", false);
		assertEquals(3, list().getCount());

		// Clearing the query and closing search brings back the level's five rows.
		searchView.setQuery("", false);
		searchView.setIconified(true);
		assertEquals(5, list().getCount());
	}

	@Test
	public void flatListsHaveNoHeaders() throws Exception {
		JSONArray items = new JSONArray(
				"[{\"type\": \"document\", \"title\": \"A\"}, {\"type\": \"chapter\", \"title\": \"B\", \"items\": []}]");
		// A chapter sits beside a document at the top level here, and the test expects a single
		// view type with every row enabled.
		TOCAdapter adapter = new TOCAdapter(startApp(), items);

		assertEquals(2, adapter.getCount());
		assertEquals(1, adapter.getViewTypeCount());
		assertTrue(adapter.isEnabled(1));
	}

	@Test
	public void unreachableServerLeavesTheBoxAsItWas() throws Exception {
		startAppWithBoxes();
		mServer.stop(0);

		BoxService.getInstance(mActivity).updateBoxes();
		finishBackgroundWork();
		// The counts come from stored files alone, so the earlier update survives the failed one.
		assertEquals(3, BoxService.getInstance(mActivity).getDocumentsForBox(1).length());
		assertEquals(592, BoxService.getInstance(mActivity).copyDocumentForViewing(1, "clavicula.pdf").length());
	}

	private static String alertTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/**
	 * Depth-first search of the view tree for the first view of the given type, or null when there
	 * is none.
	 */
	private static <T extends View> T find(Class<T> type, View view) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(type, ((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
