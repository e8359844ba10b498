/*
 * Keeps per-box document collections in the app's private files folder and refreshes them from a
 * server. One process-wide instance from getInstance holds the application context. The readers
 * (getTOCForBox, getDocumentsForBox, copyDocumentForViewing) work only on stored files, while
 * updateBoxes downloads on its own thread through updateBox, download and writeFile. A table of
 * contents is a JSON array whose items are documents or nest further items, and addDocuments
 * flattens it to the documents alone. Failures are printed and become empty arrays or null rather
 * than exceptions.
 */
package com.dallalio.traumachirurgie;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Boxes of documents, stored in the app's files folder, a folder per box holding toc.json and
 * the files that its documents name. updateBoxes fetches them from the server (the server_url
 * setting): boxes.json, boxes/N/toc.json and boxes/N/FILENAME.
 */
public class BoxService {
	/**
	 * Package-visible and not final, so tests in this package can set it back to null and get a
	 * fresh instance.
	 */
	static BoxService sInstance;

	private Context mContext;

	private BoxService(Context context) {
		// The application context is kept rather than the caller's, so the long-lived instance
		// holds no activity.
		mContext = context.getApplicationContext();
	}

	/**
	 * Synchronized so two first callers cannot each create an instance.
	 */
	public static synchronized BoxService getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new BoxService(context);
		}
		return sInstance;
	}

	/**
	 * The box's table of contents, or an empty array when the box is not stored yet.
	 */
	public JSONArray getTOCForBox(int boxID) {
		return readArray(new File(getBoxFolder(boxID), "toc.json"));
	}

	/**
	 * Every document of the box, at any depth.
	 */
	public JSONArray getDocumentsForBox(int boxID) {
		JSONArray documents = new JSONArray();
		// Example: a chapter holding two documents and a folder with one more yields those three
		// documents, in the order met.
		addDocuments(getTOCForBox(boxID), documents);
		return documents;
	}

	/**
	 * Copies the box's file to the external cache folder, where a PDF viewer can read it. Returns
	 * the copy, or null when the box holds no such file.
	 */
	public File copyDocumentForViewing(int boxID, String fileName) {
		File source = new File(getBoxFolder(boxID), fileName);
		if (!source.isFile()) {
			return null;
		}

		try {
			// The copy keeps the same name in the external cache folder, so a later copy of the
			// same file overwrites the earlier one.
			File copy = new File(mContext.getExternalCacheDir(), fileName);
			writeFile(copy, read(new FileInputStream(source)));
			return copy;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Fetches every box from the server on a background thread. When the server cannot be
	 * reached, what is stored stays as it was.
	 */
	public void updateBoxes() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Any failure here ends the whole loop, whether the server is unreachable, the
					// JSON is malformed or an entry lacks an id; boxes already updated stay
					// updated.
					JSONArray boxes = new JSONArray(new String(download(
							mContext, "boxes.json"), "UTF-8"));
					for (int i = 0; i < boxes.length(); i++) {
						updateBox(boxes.getJSONObject(i).getInt("id"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "BoxService").start();
	}

	/**
	 * Synchronized so two overlapping updates never write the same files at once.
	 */
	private synchronized void updateBox(int boxID) throws Exception {
		String path = "boxes/" + boxID + "/";
		byte[] toc = download(mContext, path + "toc.json");
		JSONArray documents = new JSONArray();
		addDocuments(new JSONArray(new String(toc, "UTF-8")), documents);

		File folder = getBoxFolder(boxID);
		for (int i = 0; i < documents.length(); i++) {
			String fileName = documents.getJSONObject(i).optString("filename");
			try {
				// A file that fails to download is skipped without stopping the others, and any
				// copy stored earlier stays in place.
				writeFile(new File(folder, fileName),
						download(mContext, path + fileName));
			} catch (IOException e) {
				// The server lacks this file: it is left out
			}
		}

		// The table of contents is stored last, once its files are there
		writeFile(new File(folder, "toc.json"), toc);
	}

	private File getBoxFolder(int boxID) {
		return new File(mContext.getFilesDir(), "boxes/" + boxID);
	}

	private static void addDocuments(JSONArray items, JSONArray documents) {
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			// Anything that is not a document, such as a chapter or a folder, is descended into,
			// and its own entry is not kept.
			if (item.optString("type").equals("document")) {
				documents.put(item);
			} else {
				addDocuments(itemsOf(item), documents);
			}
		}
	}

	/**
	 * The entries of a chapter or folder: its "items" array, or an empty array when it has none.
	 */
	static JSONArray itemsOf(JSONObject item) {
		JSONArray items = item.optJSONArray("items");
		return items != null ? items : new JSONArray();
	}

	/**
	 * Reads the file at this path under the server_url setting.
	 */
	static byte[] download(Context context, String path) throws IOException {
		// The path is joined to server_url as plain text, with no separator added between them.
		URL url = new URL(context.getString(R.string.server_url) + path);
		return read(url.openStream());
	}

	/**
	 * The JSONArray stored in the file, or an empty array when there is none.
	 */
	static JSONArray readArray(File file) {
		try {
			return new JSONArray(new String(read(new FileInputStream(file)),
					"UTF-8"));
		} catch (IOException e) {
			return new JSONArray();
		} catch (JSONException e) {
			e.printStackTrace();
			return new JSONArray();
		}
	}

	static void writeFile(File file, byte[] data) throws IOException {
		// Creates the box folder on the first write; the mkdirs result is not checked when the
		// folder already exists.
		file.getParentFile().mkdirs();
		FileOutputStream output = new FileOutputStream(file);
		try {
			output.write(data);
		} finally {
			output.close();
		}
	}

	private static byte[] read(InputStream input) throws IOException {
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// Reads in 8 KB chunks until the stream reports -1; for example, a 592-byte file takes
			// one chunk and then the end.
			byte[] buffer = new byte[8192];
			int length;
			while ((length = input.read(buffer)) != -1) {
				output.write(buffer, 0, length);
			}
			return output.toByteArray();
		} finally {
			// The stream is closed even when reading fails, so callers pass a fresh stream and
			// never close it themselves.
			input.close();
		}
	}
}
