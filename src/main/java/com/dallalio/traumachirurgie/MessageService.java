/*
 * Keeps the server's messages locally, each with a read flag, in one JSON file in the app's files
 * folder. Every operation loads the whole array from the file, changes it and writes it back under
 * the instance's lock. That way the UI's changes and the background check never interleave.
 * checkForNewMessages downloads on its own thread, merges by id through addNewMessages, and
 * broadcasts only when something was added.
 */
package com.dallalio.traumachirurgie;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Messages from the server (messages.json under the server_url setting), stored with their read
 * state in messages.json in the app's files folder.
 */
public class MessageService {
	/**
	 * Package-visible so tests can set it back to null and get a fresh instance.
	 */
	static MessageService sInstance;

	private Context mContext;
	private File mFile;

	private MessageService(Context context) {
		mContext = context.getApplicationContext();
		mFile = new File(mContext.getFilesDir(), "messages.json");
	}

	public static synchronized MessageService getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new MessageService(context);
		}
		return sInstance;
	}

	/**
	 * The stored messages, each with "id", "message", "time_sent" and "read".
	 */
	public synchronized JSONArray getMessages() {
		return BoxService.readArray(mFile);
	}

	public synchronized void markMessageAsRead(int messageID) {
		JSONArray messages = getMessages();
		for (int i = 0; i < messages.length(); i++) {
			JSONObject message = messages.optJSONObject(i);
			// Every stored entry with this id is marked; an unknown id changes nothing, but the
			// array is still saved.
			if (message.optInt("id") == messageID) {
				setRead(message);
			}
		}
		save(messages);
	}

	public synchronized void markAllMessagesAsRead() {
		JSONArray messages = getMessages();
		for (int i = 0; i < messages.length(); i++) {
			setRead(messages.optJSONObject(i));
		}
		save(messages);
	}

	/**
	 * Fetches the server's messages on a background thread and stores those not stored yet as
	 * unread. When any was added, NewMessagesAvailableNotification is broadcast.
	 */
	public void checkForNewMessages() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Any error, such as an unreachable server or malformed JSON, is printed and
					// leaves the stored messages as they were.
					JSONArray serverMessages = new JSONArray(new String(
							BoxService.download(mContext, "messages.json"),
							"UTF-8"));
					if (addNewMessages(serverMessages)) {
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(
								new Intent("NewMessagesAvailableNotification"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "MessageService").start();
	}

	private synchronized boolean addNewMessages(JSONArray serverMessages)
			throws JSONException {
		JSONArray messages = getMessages();
		HashSet<Integer> storedIDs = new HashSet<Integer>();
		for (int i = 0; i < messages.length(); i++) {
			storedIDs.add(messages.optJSONObject(i).optInt("id"));
		}

		boolean added = false;
		for (int i = 0; i < serverMessages.length(); i++) {
			JSONObject message = serverMessages.getJSONObject(i);
			// HashSet.add returns false for an id it already holds, so a stored message keeps its
			// own text and read state, and an id repeated in the server list is added once.
			// Example: with stored ids 1, 2 and 3 and server ids 2 and 9, only 9 is added.
			if (storedIDs.add(message.optInt("id"))) {
				message.put("read", false);
				messages.put(message);
				added = true;
			}
		}

		if (added) {
			save(messages);
		}
		return added;
	}

	private void setRead(JSONObject message) {
		try {
			message.put("read", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void save(JSONArray messages) {
		try {
			BoxService.writeFile(mFile, messages.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
