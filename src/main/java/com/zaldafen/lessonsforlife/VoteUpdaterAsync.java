/*
 * Background task that runs one vote operation on a ReactionApi for a single content id, then
 * shows the resulting count and a filled or outlined thumb icon. onPreExecute hides both views.
 * runInBackground reads the operation code from the first execute argument and chooses fetch,
 * upvote or remove. onPostExecute shows both views again. The four icon bitmaps are static and
 * decoded lazily by the constructor, so every instance shares them.
 */
package com.zaldafen.lessonsforlife;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldemex.ExtendedAsyncTask;

/**
 * Asynchronous task that updates the state of vote button based on
 * whether user voted for it before or not.
 */

final class VoteUpdaterAsync extends ExtendedAsyncTask {
	final private TextView countView;
	final private ImageView iconView;
	final private String tag = "lfl.VoteUpdaterAsync";
	final private String uid;
	final private ReactionApi voteManager;

	final private boolean useGrayIcons;
	private static Bitmap thumbUpBitmap,
			outlineBitmap,
			thumbUpGrayBitmap,
			outlineGrayBitmap;

	@SuppressWarnings("ConstantConditions,PrimitiveArrayArgumentToVariableArgMethod")
	private Long performUpdate(int operationType)
			throws IllegalArgumentException, InterruptedException {
		Long newCount;

		// Code 0 fetches the total, 1 upvotes and 2 removes the upvote; any other code throws.
		switch (operationType) {
			case 1:
				// Add upvote
				newCount = voteManager.upvote(uid);
				break;
			case 2:
				// Remove upvote
				newCount = voteManager.removeUpvote(uid);
				break;
			case 0:
				// Only fetch total
				newCount = voteManager.fetchTotal(uid);
				break;
			default:
				throw new IllegalArgumentException("Unsupported operation");
		}

		return newCount;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Both views stay hidden until onPostExecute, so a stale count is not shown while the
		// operation runs.
		countView.setVisibility(View.INVISIBLE);
		iconView.setVisibility(View.INVISIBLE);
	}

	@SuppressWarnings("ConstantConditions,PrimitiveArrayArgumentToVariableArgMethod")
	@Override
	protected Object runInBackground(Object[] args) throws InterruptedException {
		// The operation code is the first argument.
		return performUpdate((Integer) args[0]);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@SuppressLint("SetTextI18n")
	@Override
	protected void onPostExecute(Object count) {
		Long realCount = (Long) count;
		super.onPostExecute(realCount);

		// There are no votes. Show no count
		if (realCount == null || realCount == 0) {
			countView.setText(null);
		} else {
			countView.setText(String.valueOf(realCount));
		}
		countView.setVisibility(View.VISIBLE);

		// The icon follows exists(uid), not the returned count, so after an upvote that returned
		// null the outline icon stays.
		if (voteManager.exists(uid)) {
			iconView.setImageBitmap(useGrayIcons ? thumbUpGrayBitmap : thumbUpBitmap);
		} else {
			iconView.setImageBitmap(useGrayIcons ? outlineGrayBitmap : outlineBitmap);
		}

		iconView.setVisibility(View.VISIBLE);
	}

	VoteUpdaterAsync(ReactionApi voteManager, Context context, TextView countView,
					 ImageView iconView, String uid) {
		this(voteManager, context, countView, iconView, uid, false);
	}

	VoteUpdaterAsync(ReactionApi voteManager, Context context, TextView countView,
					 ImageView iconView, String uid, boolean useGrayIcons) {
		this.countView = countView;
		this.iconView = iconView;
		this.uid = uid;
		this.voteManager = voteManager;
		this.useGrayIcons = useGrayIcons;

		// Only the pair for the chosen colour set is decoded, and only while the static field is
		// still null, so each bitmap is decoded once per process.
		if (useGrayIcons) {
			if (thumbUpGrayBitmap == null) {
				thumbUpGrayBitmap = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.thumb_up_gray);
			}

			if (outlineGrayBitmap == null) {
				outlineGrayBitmap = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.thumb_up_outline_gray);
			}
		} else {
			if (thumbUpBitmap == null) {
				thumbUpBitmap = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.thumb_up);
			}

			if (outlineBitmap == null) {
				outlineBitmap = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.thumb_up_outline);
			}
		}
	}
}
