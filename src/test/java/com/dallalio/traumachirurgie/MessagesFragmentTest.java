/*
 * Tests the messages screen opened from the options menu. It covers rows newest first with
 * formatted dates, unread marks, tapping to read, marking all as read, and merging new server
 * messages on resume. It also checks that read marks survive a restart without a server. Each test
 * reaches the stub server through AppTestBase.
 */
package com.dallalio.traumachirurgie;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MessagesFragmentTest extends AppTestBase {
	private void openMessages() throws Exception {
		startApp();
		shadowOf(mActivity).clickMenuItem(R.id.messages_button);
		finishBackgroundWork();
	}

	/** Each row's unread mark: "*" where it shows, "-" where it doesn't. */
	private String marks() {
		String marks = "";
		for (int i = 0; i < list().getCount(); i++) {
			// One character per row, so "*-*" means only the middle row is read.
			marks += row(i).findViewById(R.id.unread_image_view).getVisibility() == View.VISIBLE ? "*" : "-";
		}
		return marks;
	}

	@Test
	public void listShowsMessagesNewestFirstAndUnread() throws Exception {
		openMessages();

		assertEquals("Berichten", mActivity.getTitle());
		assertEquals("Het protocol claviculafractuur is bijgewerkt.|01-12-2026 om 14:30 uur.", rowText(0));
		assertEquals("De enkelrichtlijn wordt herzien.|15-11-2026 om 08:00 uur.", rowText(1));
		assertEquals("Welkom bij de map Traumachirurgie.|01-10-2026 om 09:07 uur.", rowText(2));
		assertEquals("***", marks());
	}

	@Test
	public void tapShowsTheMessageAndClearsItsMark() throws Exception {
		openMessages();

		click(1);
		ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("15-11-2026 om 08:00 uur.", alert.getTitle().toString());
		assertEquals("De enkelrichtlijn wordt herzien.", alert.getMessage().toString());
		assertEquals("*-*", marks());
	}

	@Test
	public void markAllAsRead() throws Exception {
		openMessages();

		shadowOf(mActivity).clickMenuItem(R.id.mark_all_as_read_button);
		assertEquals("---", marks());
	}

	@Test
	public void newMessageAppearsOnResume() throws Exception {
		openMessages();
		mReplaced.put("/messages.json", "[{\"id\": 2, \"message\": \"Oud\", \"time_sent\": \"2026-12-01 14:30:00\"},"
				+ " {\"id\": 9, \"message\": \"Nieuw\", \"time_sent\": \"2026-12-14 10:00:00\"}]");

		// The test expects a resume to fetch messages.json again and show the merged list.
		mController.pause().resume();
		finishBackgroundWork();
		// Id 2 is stored already and keeps its own text
		assertEquals(4, list().getCount());
		assertEquals("Nieuw|14-12-2026 om 10:00 uur.", rowText(0));
		assertEquals("Het protocol claviculafractuur is bijgewerkt.|01-12-2026 om 14:30 uur.", rowText(1));
	}

	@Test
	public void readMarksSurviveARestartAndAnUnreachableServer() throws Exception {
		openMessages();
		click(0);
		mController.pause().stop().destroy();
		// With the server stopped the fetch fails, so the list can show only what was stored.
		mServer.stop(0);

		// A new instance reads the same file, so the marks checked below must have been saved to
		// it.
		MessageService.sInstance = null;
		openMessages();
		assertEquals("-**", marks());
	}

	@Test
	public void dateThatDoesNotParseIsShownAsItIs() {
		// An unparseable date string is expected back unchanged.
		assertEquals("gisteren", MessagesAdapter.formatDateString("gisteren"));
	}
}
