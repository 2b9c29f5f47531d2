/*
 * Shared base for fragments that show one dash item. It reads the item id, description, privacy
 * flags and the viewer's participation from the arguments, inflates the layout a subclass names in
 * mViewId, and loads the item's row through a CursorLoader. When the row arrives, fillViews fills
 * the author header and cached counters, and setAllFeedbackStates paints the like, dislike, flag
 * and comment widgets; subclasses extend fillViews to fill their own body views. Like, dislike and
 * flag taps show a progress indicator and send a feedback request, and the matching
 * ResponseReceiver then updates local state or reverts the checkbox. Comment and author taps are
 * forwarded to the host activity through the two listener interfaces.
 */
package com.velvidor.android.ui.dashitems;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidor.android.R;
import com.velvidor.android.api.DashesApiHelper;
import com.velvidor.android.model.DashItem;
import com.velvidor.android.provider.VelviDorContract;
import com.velvidor.android.ui.widget.HorizontalScrollViewNoScroll;
import com.velvidor.android.util.AuthorizedImageLoader;
import com.velvidor.android.util.DashesAPIUtils;
import com.velvidor.android.util.DateUtils;
import com.velvidor.android.util.Prefs;
import com.drarivio.android.api.Response;
import com.drarivio.android.api.ResponseReceiver;

/**
 * Subclasses must assign mViewId before calling super.onCreateView, because the layout is inflated
 * from it. That layout must contain layout_persona and the header and feedback ids, because
 * configureInfoLayout looks them all up and attaches listeners to them.
 */
public abstract class DashItemBaseFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = "DashItemBaseFragment";
	private static final boolean LOG = true;
	/**
	 * Participation code that marks the viewer as the dash owner; owners keep the feedback panel
	 * and comments clickable whatever the privacy flags say.
	 */
	private static final String OWNER_PARTICIPATION = "O";

	protected int mViewId;
	/**
	 * Horizontally scrolling header strip; the persona info and the action buttons both live
	 * inside it, and toggleButtonPanel scrolls it to reveal or hide the buttons.
	 */
	private HorizontalScrollViewNoScroll layoutInfo;

	private TextView mTextPersonaName;
	private TextView mTextCreatedDate;
	private ImageView mImagePersonaAvatar;

	private LinearLayout mLayoutActionButtons;
	private LinearLayout mLayoutActionIcons;
	private CheckBox mCheckLike;
	private CheckBox mCheckDislike;
	private CheckBox mCheckFlag;
	private RelativeLayout mIndicatorLike;
	private RelativeLayout mIndicatorDislike;
	private RelativeLayout mIndicatorFlag;
	private ImageView mImageLikes;
	private ImageView mImageDislikes;
	private ImageView mImageFlag;

	private RelativeLayout mLayoutComments;
	private TextView mTextLikesCount;
	private TextView mTextDislikesCount;
	private TextView mTextCommentsCount;

	/**
	 * Item state is copied from the arguments in onCreateView and from the cursor in fillViews;
	 * the receivers then change the like, dislike and flag state locally until the next cursor
	 * delivery overwrites it in fillViews.
	 */
	private int mDashItemId;
	private String mDashItemDesc;
	private int mPrivacyFlags;
	private int mPersonaId;
	private int mLikeCount;
	private int mDislikeCount;
	private int mCommentsCount;
	private boolean isLikedByMe;
	private boolean isDislikedByMe;
	private boolean isFlaggedByMe;
	private String mMyParticipation;
	private boolean mMembersCanComment;
	private boolean mMembersCanLikeDislike;

	/**
	 * Cursor from the latest onLoadFinished, positioned on its first row; subclasses read their
	 * own columns from it in fillViews.
	 */
	protected Cursor mCursor;

	private OnCommentsClickedListener mCommentsListener;
	private OnUserProfileClickedListener mUserProfileClickedListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A missing int argument reads as 0 and a missing string as null; the text fragment never
		// puts a description, so mDashItemDesc is null for it.
		mDashItemId = getArguments()
				.getInt("com.velvidor.android.DASH_ITEM_ID");
		mDashItemDesc = getArguments().getString(
				"com.velvidor.android.DASH_ITEM_DESC");
		mPrivacyFlags = getArguments().getInt(
				"com.velvidor.android.PRIVACY_FLAGS");
		mMyParticipation = getArguments().getString(
				"com.velvidor.android.MY_PARTICIPATION");
		// These booleans must be decoded before configureInfoLayout runs, because it chooses which
		// click listeners to attach from them.
		mMembersCanComment = DashesAPIUtils.membersCanAddComment(mPrivacyFlags);
		mMembersCanLikeDislike = DashesAPIUtils
				.membersCanLikeDislike(mPrivacyFlags);
		View view = inflater.inflate(mViewId, container, false);
		layoutInfo = (HorizontalScrollViewNoScroll) view
				.findViewById(R.id.layout_persona);
		// Must follow the layout_persona lookup, because every header view is found inside
		// layoutInfo.
		configureInfoLayout();

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0 is the only loader here; initLoader reuses an existing loader with that id,
		// so after a configuration change the last cursor is delivered again.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Queries the single item row by id with the projection from
		// DashDetailsFragment.DashItemsQuery; fillViews reads columns by that class's index
		// constants, so the projection and the indexes must stay in step.
		return new CursorLoader(getActivity(),
				VelviDorContract.MyDashesItems.buildDashItemUri(String
						.valueOf(mDashItemId)),
				DashDetailsFragment.DashItemsQuery.PROJECTION, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mCursor = cursor;
		// The item's row is gone once sign-out has cleared the cached tables: nothing to show.
		if (!mCursor.moveToFirst()) {
			return;
		}
		// fillViews must run first, because it loads the liked, disliked and flagged booleans and
		// the counts that setAllFeedbackStates renders.
		fillViews();
		setAllFeedbackStates();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement both listener interfaces; otherwise the cast fails
			// and is rethrown with a message naming the activity.
			mCommentsListener = (OnCommentsClickedListener) activity;
			mUserProfileClickedListener = (OnUserProfileClickedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement interface listener.");
		}
	}

	private void configureInfoLayout() {
		mTextPersonaName = (TextView) layoutInfo
				.findViewById(R.id.text_persona_name);
		mTextCreatedDate = (TextView) layoutInfo
				.findViewById(R.id.text_created_date);
		mImagePersonaAvatar = (ImageView) layoutInfo
				.findViewById(R.id.img_persona_avatar);

		mLayoutActionButtons = (LinearLayout) layoutInfo
				.findViewById(R.id.layout_buttons);
		mLayoutActionIcons = (LinearLayout) layoutInfo
				.findViewById(R.id.layout_icons);

		mCheckLike = (CheckBox) layoutInfo.findViewById(R.id.check_like);
		mCheckDislike = (CheckBox) layoutInfo.findViewById(R.id.check_dislike);
		mCheckFlag = (CheckBox) layoutInfo.findViewById(R.id.check_flag);

		mIndicatorLike = (RelativeLayout) layoutInfo
				.findViewById(R.id.indicator_like);
		mIndicatorDislike = (RelativeLayout) layoutInfo
				.findViewById(R.id.indicator_dislike);
		mIndicatorFlag = (RelativeLayout) layoutInfo
				.findViewById(R.id.indicator_flag);

		mImageLikes = (ImageView) layoutInfo.findViewById(R.id.img_liked);
		mImageDislikes = (ImageView) layoutInfo.findViewById(R.id.img_disliked);
		mImageFlag = (ImageView) layoutInfo.findViewById(R.id.img_flagged);

		mTextLikesCount = (TextView) layoutInfo
				.findViewById(R.id.text_likes_count);
		mTextDislikesCount = (TextView) layoutInfo
				.findViewById(R.id.text_dislikes_count);
		mTextCommentsCount = (TextView) layoutInfo
				.findViewById(R.id.text_comments_count);

		mLayoutComments = (RelativeLayout) layoutInfo
				.findViewById(R.id.layout_comments);

		// A CheckBox toggles its own checked state before this listener runs; the error handlers
		// in the receivers flip it back when the request fails.
		mCheckLike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleLike();
			}
		});

		mCheckDislike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleDislike();
			}
		});

		mCheckFlag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flagging is one-way here: once the item is flagged, no request is sent, and
				// before that the tap only opens the confirmation dialog.
				if (!isFlaggedByMe) {
					showDialog();
				}
			}
		});

		// Non-owners may only use the feedback panel when the dash allows it
		if (!OWNER_PARTICIPATION.equals(mMyParticipation) && !mMembersCanLikeDislike) {
			// No click listener is attached in this branch, so this viewer can never open the
			// action button panel.
			mLayoutActionIcons.setEnabled(false);
		} else {
			mLayoutActionIcons.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleButtonPanel();
				}
			});
		}

		// Same rule for comments: owners always get the click, and other members get it only when
		// the privacy flags allow comments.
		if (!OWNER_PARTICIPATION.equals(mMyParticipation) && !mMembersCanComment) {
			mLayoutComments.setEnabled(false);
		} else {
			mLayoutComments.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onCommentsClick();
				}
			});
		}

		// Name and avatar both open the author profile with mPersonaId, which fillViews sets;
		// until the row loads it is still 0.
		mTextPersonaName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPersonaClick();
			}
		});

		mImagePersonaAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPersonaClick();
			}
		});

	}

	private void onPersonaClick() {
		mUserProfileClickedListener.onUserProfileClickedListener(mPersonaId);
	}

	private void onCommentsClick() {
		mCommentsListener.onCommentsClicked(mDashItemId, mDashItemDesc);
	}

	private void toggleButtonPanel() {
		// To hide, the strip scrolls back to 0 before the buttons become INVISIBLE, which keeps
		// their space; to reveal, the buttons are shown first and the strip then scrolls to x=500.
		if (mLayoutActionButtons.getVisibility() == View.VISIBLE) {
			layoutInfo.smoothScrollTo(0, 0);
			mLayoutActionButtons.setVisibility(View.INVISIBLE);
		} else {
			mLayoutActionButtons.setVisibility(View.VISIBLE);
			layoutInfo.smoothScrollTo(500, 0);
		}
	}

	/**
	 * The same action is sent whatever the current state, and the response body is not inspected;
	 * success simply flips the local state through updateLikes(true).
	 */
	private void toggleLike() {
		mIndicatorLike.setVisibility(View.VISIBLE);
		new DashesApiHelper(getActivity(), toggleLikeReceiver)
				.sendDashItemFeedback(DashItem.FEEDBACK_ACTION_LIKE, mDashItemId);
	}

	private void toggleDislike() {
		mIndicatorDislike.setVisibility(View.VISIBLE);
		new DashesApiHelper(getActivity(), toggleDislikeReceiver)
				.sendDashItemFeedback(DashItem.FEEDBACK_ACTION_DISLIKE,
						mDashItemId);
	}

	private void setFlag() {
		mIndicatorFlag.setVisibility(View.VISIBLE);
		new DashesApiHelper(getActivity(), setFlagReceiver)
				.sendDashItemFeedback(DashItem.FEEDBACK_ACTION_FLAG,
						mDashItemId);
	}

	/**
	 * Renders the current fields without changing them; the false arguments skip the toggle step.
	 */
	private void setAllFeedbackStates() {
		updateLikes(false);
		updateDislikes(false);
		updateComments();
		updateFlag();
	}

	/**
	 * With isJustChanged true it first flips the like and adjusts the count (liked with 5 likes
	 * becomes not liked with 4) and then paints the icons and count; with false it only repaints.
	 */
	private void updateLikes(boolean isJustChanged) {
		if (isJustChanged) {
			if (isLikedByMe) {
				isLikedByMe = false;
				mLikeCount--;
			} else {
				isLikedByMe = true;
				mLikeCount++;
			}
		}
		if (isLikedByMe) {
			mImageLikes.setImageResource(R.drawable.img_icon_like_red_small);
			mCheckLike.setButtonDrawable(R.drawable.img_icon_like_red_big);
		} else {
			mImageLikes.setImageResource(R.drawable.img_icon_like_black_small);
			mCheckLike.setButtonDrawable(R.drawable.img_icon_like_black_big);
		}
		mTextLikesCount.setText(String.valueOf(mLikeCount));
	}

	/**
	 * Mirrors updateLikes for dislikes; the two are independent, so a successful dislike does not
	 * clear a like here.
	 */
	private void updateDislikes(boolean isJustChanged) {
		if (isJustChanged) {
			if (isDislikedByMe) {
				isDislikedByMe = false;
				mDislikeCount--;
			} else {
				isDislikedByMe = true;
				mDislikeCount++;
			}
		}
		if (isDislikedByMe) {
			mImageDislikes
					.setImageResource(R.drawable.img_icon_dislike_red_small);
			mCheckDislike.setButtonDrawable(R.drawable.img_icon_dislike_red_big);
		} else {
			mImageDislikes
					.setImageResource(R.drawable.img_icon_dislike_black_small);
			mCheckDislike
					.setButtonDrawable(R.drawable.img_icon_dislike_black_big);
		}
		mTextDislikesCount.setText(String.valueOf(mDislikeCount));
	}

	private void updateComments() {
		mTextCommentsCount.setText(String.valueOf(mCommentsCount));
	}

	private void updateFlag() {
		if (isFlaggedByMe) {
			mImageFlag.setImageResource(R.drawable.img_icon_flag_red_small);
			mCheckFlag.setButtonDrawable(R.drawable.img_icon_flag_red_big);
		} else {
			mImageFlag.setImageResource(R.drawable.img_icon_flag_black_small);
			mCheckFlag.setButtonDrawable(R.drawable.img_icon_flag_black_big);
		}
	}

	protected void fillViews() {
		String personaName = mCursor.getString(DashDetailsFragment.DashItemsQuery.PERSONA_NAME);
		mPersonaId = mCursor.getInt(DashDetailsFragment.DashItemsQuery.PERSONA_ID);
		String postedDate = mCursor.getString(DashDetailsFragment.DashItemsQuery.CREATED_DATE);
		// The raw created date from the cursor is turned into a relative-time string by DateUtils
		// before display.
		postedDate = DateUtils.getRemotenessString(getActivity(), postedDate);
		String avatar = mCursor.getString(DashDetailsFragment.DashItemsQuery.PROFILE_PHOTO_THUMB_URL);
		// The stored access token is passed to the image loader so that the avatar request is
		// authorized.
		String accessToken = Prefs.getString(getActivity(),
				"com.velvidor.android.ACCESS_TOKEN");
		// These states are stored as integers; only 1 counts as true, and any other value as
		// false.
		isLikedByMe = mCursor.getInt(DashDetailsFragment.DashItemsQuery.IS_LIKED_BY_ME) == 1 ? true
				: false;
		isDislikedByMe = mCursor.getInt(DashDetailsFragment.DashItemsQuery.IS_DISLIKED_BY_ME) == 1 ? true
				: false;
		isFlaggedByMe = mCursor.getInt(DashDetailsFragment.DashItemsQuery.IS_FLAGGED_BY_ME) == 1 ? true
				: false;
		mLikeCount = mCursor.getInt(DashDetailsFragment.DashItemsQuery.LIKE_COUNT);
		mDislikeCount = mCursor.getInt(DashDetailsFragment.DashItemsQuery.DISLIKE_COUNT);
		mCommentsCount = mCursor.getInt(DashDetailsFragment.DashItemsQuery.COMMENTS_COUNT);

		mTextPersonaName.setText(personaName);

		// Shown as the text_posted string, a space, then the relative date.
		mTextCreatedDate.setText(new StringBuilder(
				getString(R.string.text_posted)).append(" ").append(postedDate)
				.toString());

		// A null or empty avatar URL falls back to a bundled drawable; otherwise the URL is stored
		// as the view's tag and the loader fetches it with the token.
		if (!TextUtils.isEmpty(avatar)) {
			mImagePersonaAvatar.setTag(avatar);
			AuthorizedImageLoader.getInstance(getActivity()).displayImage(
					avatar, mImagePersonaAvatar, false, false, accessToken);
		} else {
			mImagePersonaAvatar.setImageResource(R.drawable.test_dash_image);
		}
	}

	/**
	 * The three receivers are created with the fragment and reused for every request of their
	 * kind. Success updates local state and hides the indicator; an error hides it, shows a toast
	 * and undoes the checkbox's own toggle.
	 */
	private ResponseReceiver toggleLikeReceiver = new ResponseReceiver() {
		@Override
		public void onRequestSuccess(final int token, Response response) {
			updateLikes(true);
			mIndicatorLike.setVisibility(View.GONE);
		}

		@Override
		public void onRequestError(final int token, Exception e) {
			mIndicatorLike.setVisibility(View.GONE);
			Toast.makeText(getActivity(), R.string.error_unknown,
					Toast.LENGTH_LONG).show();
			mCheckLike.setChecked(!mCheckLike.isChecked());
		};
	};

	private ResponseReceiver toggleDislikeReceiver = new ResponseReceiver() {
		@Override
		public void onRequestSuccess(final int token, Response response) {
			updateDislikes(true);
			mIndicatorDislike.setVisibility(View.GONE);
		}

		@Override
		public void onRequestError(final int token, Exception e) {
			mIndicatorDislike.setVisibility(View.GONE);
			Toast.makeText(getActivity(), R.string.error_unknown,
					Toast.LENGTH_LONG).show();
			mCheckDislike.setChecked(!mCheckDislike.isChecked());
		};
	};

	private ResponseReceiver setFlagReceiver = new ResponseReceiver() {
		@Override
		public void onRequestSuccess(final int token, Response response) {
			// Sets the flag directly rather than toggling it, since no path on this screen clears
			// a flag.
			isFlaggedByMe = true;
			updateFlag();
			mIndicatorFlag.setVisibility(View.GONE);
		}

		@Override
		public void onRequestError(final int token, Exception e) {
			mIndicatorFlag.setVisibility(View.GONE);
			Toast.makeText(getActivity(), R.string.error_unknown,
					Toast.LENGTH_LONG).show();
			mCheckFlag.setChecked(!mCheckFlag.isChecked());
		};
	};

	private void showDialog() {
		// Not cancelable, so the user must press OK or Cancel; only OK sends the flag request.
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
		dialog.setCancelable(false);
		dialog.setTitle(R.string.text_confirm);
		dialog.setMessage(getResources().getString(R.string.text_confirm_flag));
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources()
				.getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							final int which) {
						setFlag();
					}
				});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources()
				.getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	/**
	 * Implemented by the host activity, as checked in onAttach; it receives the item id and the
	 * description argument, which is null for text items.
	 */
	public interface OnCommentsClickedListener {
		public void onCommentsClicked(int dashItemId, String dashItemDesc);
	}

	/**
	 * Receives the author's persona id read from the cursor.
	 */
	public interface OnUserProfileClickedListener {
		public void onUserProfileClickedListener(int personaId);
	}

}
