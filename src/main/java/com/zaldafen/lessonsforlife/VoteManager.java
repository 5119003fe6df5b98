package com.zaldafen.lessonsforlife;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldemex.FirebaseDatabaseUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps track of the content upvoted by the user and caches the vote
 * counts. User may upvote the content only once and may remove their
 * upvote again.
 */
final class VoteManager implements ReactionApi {

	private static VoteManager instance;

	/**
	 * The context is used only in the constructor, to open prefs, and is not kept.
	 */
	static synchronized VoteManager getInstance(Context context) {
		if (instance == null)
			instance = new VoteManager(context);

		return instance;
	}

	private final String upvotedListKey = "upvotedList";
	private final SharedPreferences prefs;
	private final HashSet<String> upvotedSet;
	private final String prefsName = "lfl.VoteManager";
	private final int maxWaitMs = 5000;
	private final ReentrantLock lock = new ReentrantLock();
	private final HashMap<String, Long> cache = new HashMap<>();

	private final FirebaseDatabaseUtil voteService;

	private VoteManager(Context context) {
		voteService = new FirebaseDatabaseUtil("upvoteManager");
		prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		String listJson = prefs.getString(upvotedListKey, null);

		Gson gson = new Gson();
		HashSet<String> loadedList =
				gson.fromJson(listJson, new TypeToken<HashSet<String>>() {
				}.getType());
		// Missing prefs or a stored "null" give an empty set.
		if (loadedList == null) {
			this.upvotedSet = new HashSet<>();
		} else {
			this.upvotedSet = loadedList;
		}
	}

	/**
	 * upvote and removeUpvote change the set only in memory. It reaches prefs only through this
	 * method.
	 */
	void saveUpvotedList() {
		Gson gson = new Gson();
		// Held as the vote tasks add and remove entries, so the list is written whole.
		synchronized (upvotedSet) {
			String listJson = gson.toJson(upvotedSet);
			prefs.edit().putString(upvotedListKey, listJson).apply();
		}
	}

	/**
	 * Upvotes the content, unless the user upvoted it before.
	 *
	 * @param uid
	 * 		ID of the content
	 * @return Returns the updated upvote count
	 */
	@Override
	public Long upvote(String uid) throws InterruptedException {
		Long retVal = null;
		// The lock is reentrant, so fetchTotal can take it again while it is held here. Vote calls
		// are serialized, including their network calls.
		lock.lock();
		Trace myTrace = FirebasePerformance.getInstance().newTrace("vote");
		myTrace.start();
		try {
			// First check if user upvoted this before
			if (upvotedSet.contains(uid)) {
				// A repeated upvote is not counted again. It only reports the total.
				return fetchTotal(uid);
			}

			// Now check database to see if this user has updated the count before
			retVal = voteService.increment(uid);
			// On a null result, neither the set nor the cache changes, so a retry increments
			// again.
			if (retVal != null) {
				synchronized (upvotedSet) {
					upvotedSet.add(uid);
				}
				cache.put(uid, retVal);
			}
		} finally {
			myTrace.stop();
			lock.unlock();
		}
		return retVal;
	}

	/**
	 * Removes the content from upvote list and decrements total count.
	 *
	 * @param uid
	 * 		ID of the content
	 * @return Returns updated upvote count, null on error
	 */
	@Override
	public Long removeUpvote(String uid) throws InterruptedException {
		Long retVal = null;
		lock.lock();
		Trace myTrace = FirebasePerformance.getInstance().newTrace("vote");
		myTrace.start();
		try {
			// Only an upvote that the set records is removed. Otherwise the method just reports
			// the total.
			if (!upvotedSet.contains(uid)) {
				return fetchTotal(uid);
			}

			retVal = voteService.decrement(uid);
			if (retVal != null) {
				synchronized (upvotedSet) {
					upvotedSet.remove(uid);
				}
				cache.put(uid, retVal);
			}
		} finally {
			myTrace.stop();
			lock.unlock();
		}

		return retVal;
	}

	@Override
	public boolean exists(String uid) {
		return upvotedSet.contains(uid);
	}

	/**
	 * Fetches total count and returns it
	 *
	 * @param key
	 * 		Key of the content
	 * @return Returns the updated total count
	 */
	@Override
	public Long fetchTotal(String key) throws InterruptedException {
		Long retVal;
		lock.lock();
		try {
			retVal = cache.get(key);
			// A cached total is never refreshed from the service. Only upvote and removeUpvote
			// overwrite it.
			if (retVal == null) {
				retVal = voteService.getValue(key);
				// A null is not cached, so the next call asks the service again.
				if (retVal != null) {
					cache.put(key, retVal);
				}
			}

		} finally {
			lock.unlock();
		}
		return retVal;
	}
}
