package com.dallalio.traumachirurgie;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Flattens a table of contents into rows. If the first entry has type "chapter", every top-level
 * entry is treated as a chapter and shown as a header row followed by the entries of its "items"
 * array, if it has one. Otherwise the list is flat.
 */
public class TOCAdapter extends BaseAdapter implements ListAdapter {
	private Activity mActivity;
	private JSONArray mItems;

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_CHAPTER = 1;

	public TOCAdapter(Activity activity, JSONArray items) {
		mActivity = activity;
		mItems = items;
	}

	@Override
	public int getCount() {
		int count;
		// Each chapter adds one header row plus its items, e.g. chapters with 2 and 3 items give 7
		// rows.
		if (hasChapters()) {
			count = 0;

			for (int i = 0; i < mItems.length(); i++) {
				JSONObject chapter = mItems.optJSONObject(i);
				JSONArray itemsInChapter = BoxService.itemsOf(chapter);

				// Count chapter
				count += 1;

				// Count items
				count += itemsInChapter.length();
			}
		} else {
			count = mItems.length();
		}

		return count;
	}

	@Override
	public JSONObject getItem(int position) {
		JSONObject item = null;

		// Walks the chapters, using up one position per header and then the chapter's items. With
		// chapters of 2 and 3 items, position 3 is the second chapter's header and position 4 is
		// that chapter's first item.
		if (hasChapters()) {
			for (int i = 0; i < mItems.length(); i++) {
				item = mItems.optJSONObject(i);

				// Check if this is the item we're looking for
				if (position == 0) {
					break;
				} else {
					position--;
				}

				// Check if this item is part of the chapter
				JSONArray itemsInChapter = BoxService.itemsOf(item);
				if (position < itemsInChapter.length()) {
					item = itemsInChapter.optJSONObject(position);
					break;
				} else {
					position -= itemsInChapter.length();
				}

				// Reset so a position past the last row returns null instead of the last chapter.
				item = null;
			}
		} else {
			item = mItems.optJSONObject(position);
		}

		return item;
	}

	@Override
	public long getItemId(int position) {
		JSONObject item = getItem(position);
		return item.optLong("id");
	}

	/**
	 * Must walk positions exactly as getItem does, or row types and row data disagree.
	 */
	@Override
	public int getItemViewType(int position) {
		// A section is either an item or a chapter (with a chapter title)
		if (hasChapters()) {
			for (int i = 0; i < mItems.length(); i++) {
				JSONObject chapter = mItems.optJSONObject(i);

				// Check if this is the item we're looking for
				if (position == 0) {
					return TYPE_CHAPTER;
				} else {
					position--;
				}

				// Check if this item is part of the chapter
				JSONArray itemsInChapter = BoxService.itemsOf(chapter);
				if (position < itemsInChapter.length()) {
					return TYPE_ITEM;
				} else {
					position -= itemsInChapter.length();
				}
			}
		}

		return TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		if (hasChapters()) {
			// Types 0 and 1 must stay below this count. With no chapters, only TYPE_ITEM occurs.
			return 2;
		} else {
			return 1;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The list only hands back a convertView of the same type, so its tag holds the matching
		// holder.
		int type = getItemViewType(position);

		// Get item (or chapter)
		JSONObject itemOrChapter = getItem(position);

		switch (type) {
		case TYPE_ITEM:
			ItemViewHolder itemHolder;

			// Create or recycle cell
			if (convertView == null) {
				convertView = mActivity.getLayoutInflater().inflate(
						R.layout.row_toc, null);

				itemHolder = new ItemViewHolder();
				itemHolder.iconImageView = convertView
						.findViewById(R.id.icon_image_view);
				itemHolder.titleTextView = convertView
						.findViewById(R.id.title_text_view);
				itemHolder.subtitleTextView = convertView
						.findViewById(R.id.subtitle_text_view);
				itemHolder.disclosureView = convertView
						.findViewById(R.id.disclosure_view);
				convertView.setTag(itemHolder);
			} else {
				itemHolder = (ItemViewHolder) convertView.getTag();
			}

			// Choose icon
			int resourceID;

			if (itemOrChapter.optString("type").equals("document")) {
				resourceID = R.drawable.table_icon_doc;
				// Documents hide the disclosure view and folders show it. Both branches set it
				// because rows are recycled.
				itemHolder.disclosureView.setVisibility(View.GONE);
			} else {
				resourceID = R.drawable.table_icon_folder;
				itemHolder.disclosureView.setVisibility(View.VISIBLE);
			}

			// A new tinted bitmap is created on every bind.
			Bitmap iconBitmap = Constants.bitmapTintedWithThemeColor(mActivity,
					resourceID);
			itemHolder.iconImageView.setImageBitmap(iconBitmap);

			// Fill data
			String title = itemOrChapter.optString("title");
			itemHolder.titleTextView.setText(title);

			String subtitle = itemOrChapter.optString("subtitle");
			itemHolder.subtitleTextView.setText(subtitle);

			// Adjust margins if subtitle is empty
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) itemHolder.titleTextView
					.getLayoutParams();
			// Set in both cases, since a recycled row keeps the previous row's margin.
			if (subtitle.length() > 0) {
				layoutParams.topMargin = dp2px(4); // 4dp
			} else {
				layoutParams.topMargin = dp2px(14); // 14dp
			}

			itemHolder.titleTextView.setLayoutParams(layoutParams);

			break;
		case TYPE_CHAPTER:
			ChapterViewHolder chapterHolder;

			// Create or recycle cell
			if (convertView == null) {
				convertView = mActivity.getLayoutInflater().inflate(
						R.layout.row_toc_header, null);

				chapterHolder = new ChapterViewHolder();
				chapterHolder.titleTextView = convertView
						.findViewById(R.id.title_text_view);
				convertView.setTag(chapterHolder);
			} else {
				chapterHolder = (ChapterViewHolder) convertView.getTag();
			}

			// Fill data
			title = itemOrChapter.optString("title");
			chapterHolder.titleTextView.setText(title);

			break;
		}

		return convertView;
	}

	public void setItems(JSONArray items) {
		mItems = items;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False makes the list consult isEnabled per row, so chapter headers cannot be clicked or
		// selected.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return (getItemViewType(position) != TYPE_CHAPTER);
	}

	private boolean hasChapters() {
		// Only the first entry decides the layout. An empty array is treated as flat.
		return (mItems.length() > 0 && mItems.optJSONObject(0)
				.optString("type").equals("chapter"));
	}

	private int dp2px(int dp) {
		DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
		// Rounds to the nearest pixel, e.g. at density 1.5, 4dp gives 6px and 14dp gives 21px.
		return (int) (dp * metrics.density + 0.5);
	}

	private static class ItemViewHolder {
		public TextView subtitleTextView;
		public TextView titleTextView;
		public ImageView iconImageView;
		public View disclosureView;
	}

	private static class ChapterViewHolder {
		public TextView titleTextView;
	}
}
