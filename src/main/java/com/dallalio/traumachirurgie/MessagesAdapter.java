/*
 * Binds a JSON array of messages to list rows. Each row shows the message text, its sent time
 * reformatted by formatDateString, and an unread icon that is visible only while the message's
 * "read" flag is false. After setMessages swaps the array, the caller must call
 * notifyDataSetChanged for the list to redraw.
 */
package com.dallalio.traumachirurgie;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesAdapter extends BaseAdapter implements ListAdapter {
	private Activity mActivity;
	private Bitmap mUnreadBitmap;
	private JSONArray mMessages;

	public MessagesAdapter(Activity activity, JSONArray messages) {
		mActivity = activity;
		mMessages = messages;
		// Tinted once here and shared, because getView puts this same bitmap on every row.
		mUnreadBitmap = Constants.bitmapTintedWithThemeColor(activity,
				R.drawable.table_icon_unread_messages);
	}

	@Override
	public int getCount() {
		return mMessages.length();
	}

	@Override
	public JSONObject getItem(int position) {
		return mMessages.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		JSONObject message = getItem(position);
		return message.optLong("id");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mActivity.getLayoutInflater().inflate(
					R.layout.row_message, null);
		}

		// Load data
		JSONObject jsonMessage = getItem(position);

		// Detect views
		TextView titleTextView = convertView
				.findViewById(R.id.title_text_view);
		TextView subtitleTextView = convertView
				.findViewById(R.id.subtitle_text_view);
		ImageView unreadImageView = convertView
				.findViewById(R.id.unread_image_view);

		// Unread icon
		unreadImageView.setImageBitmap(mUnreadBitmap);

		// Find data
		String title = jsonMessage.optString("message");
		String dateString = jsonMessage.optString("time_sent");
		boolean read = jsonMessage.optBoolean("read");

		// Both branches are needed because a recycled row may arrive in either state. INVISIBLE
		// rather than GONE keeps the icon's space in the row.
		if (read) {
			unreadImageView.setVisibility(View.INVISIBLE);
		} else {
			unreadImageView.setVisibility(View.VISIBLE);
		}

		// Fill card
		titleTextView.setText(title);
		dateString = formatDateString(dateString);
		subtitleTextView.setText(dateString);

		return convertView;
	}

	public void setMessages(JSONArray messages) {
		mMessages = messages;
	}

	@SuppressLint("SimpleDateFormat")
	public static String formatDateString(String dateString) {
		SimpleDateFormat readFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			// A missing time_sent comes back from optString as an empty string. That fails to
			// parse, so it is returned unchanged below.
			date = readFormat.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Unparseable date: show it as it is
		if (date == null) {
			return dateString;
		}

		// Reorders the parsed fields to day-month-year with literal words around the time. The
		// clock time is kept but the seconds are dropped.
		SimpleDateFormat displayFormat = new SimpleDateFormat(
				"dd-MM-yyyy 'om' HH:mm 'uur.'");
		return displayFormat.format(date);
	}
}
