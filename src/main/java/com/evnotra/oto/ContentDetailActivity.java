/*
 * Shows quiz questions from the local SQLite database one per page, chosen by the intent extras: a
 * whole volume (optionally narrowed by a full-text search), one keyword within a volume, or every
 * starred item. onCreate binds the billing service and wires the action bar and the answer,
 * previous and next buttons, then starts one background query whose cursor feeds a
 * ContentPagerAdapter. Each page change goes through setCurrentContentCompositeTable, which
 * refreshes the title, menu, letter buttons, navigation state and purchase check for that row.
 * Picked answers are stored, cached per content id for the life of the activity, and shown in a
 * popup. mCurrentContentCompositeTable is the state most handlers share; it stays null until the
 * query returns and a row is made current, so handlers check it first.
 */
package com.evnotra.oto;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evnotra.oto.adapters.ContentPagerAdapter;
import com.evnotra.oto.popup.AnswerDetailsPopup;
import com.evnotra.qaplatform.ContentNotesActivity;
import com.evnotra.qaplatform.QAPlatformApp;
import com.evnotra.qaplatform.QAPlatformBaseActivity;
import com.evnotra.qaplatform.db.QueryBuilder;
import com.evnotra.qaplatform.db.table.ContentCompositeTable;
import com.evnotra.qaplatform.db.table.PurchasesTable;
import com.evnotra.qaplatform.db.table.VolumeTable;
import com.evnotra.qaplatform.flurry.FlurryLogger;
import com.evnotra.qaplatform.logic.AnswerProgressStorage;
import com.evnotra.qaplatform.logic.FavoriteStorage;
import com.evnotra.qaplatform.logic.PurchasesStorage;
import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.util.SafeAsyncTask;

public class ContentDetailActivity extends QAPlatformBaseActivity {
	/**
	 * Column list shared by all three content queries. It relies on the content table being
	 * aliased as c, because the correlated subqueries add that row's note and audio-note counts
	 * into notes_count. It also exposes id as _id, the row-id column name Android cursor code
	 * conventionally expects.
	 */
	private static final String COMMON_SELECTION = 
			"id as _id, id, item_num, status, set_num, volume_id, starred, question, rationale, answers_cnt, correct_answer, " +
			"((SELECT count(*) from notes where content_id=c.id) + (SELECT count(*) from audio_notes where content_id=c.id)) as notes_count";		
		
	/**
	 * Keys read in initContentBySpecificType and when the pager loads. volume_id is used by the
	 * all-content and keyword modes, keyword_id only by keyword mode.
	 */
	public static final String EXTRA_KEYWORD_ID = "keyword_id";
	public static final String EXTRA_VOLUME_ID = "volume_id";
	public static final String EXTRA_CONTENT_TYPE = "content_type";
	public static final String EXTRA_CONTENT_SEARCH_QUERY = "search_query";
	/**
	 * Page index to open first. It defaults to 0, and a value at or past the row count is ignored.
	 */
	public static final String EXTRA_CONTENT_START_WITH = "content_start_with";

	/**
	 * Values for EXTRA_CONTENT_TYPE. Any other value, including the default 0, matches no case in
	 * initContentBySpecificType, so no query runs and the progress indicator stays visible.
	 */
	public static final int CONTENT_TYPE_ALL = 101;
	public static final int CONTENT_TYPE_KEYWORD = 102; 
	public static final int CONTENT_TYPE_FAVORITES = 105;
	
	/**
	 * -1 when the extra is absent.
	 */
	private long mVolumeId; 
	private int mContentType;

	/**
	 * Set only in keyword mode, and -1 when its extra is absent.
	 */
	private long mKeywordId;
	private VolumeTable mVolume; // when mContentType is CONTENT_TYPE_ALL

	private Button mShowHideAnswerButton;
	private ImageButton mPrevQuestionButton;
	private ImageButton mNextQuestionButton;
	private ViewPager mViewPager;
	private ContentPagerAdapter mContentPagerAdapter;
	/**
	 * Row on the current page, or null before the first load. Menu and click handlers test it
	 * before use.
	 */
	private ContentCompositeTable mCurrentContentCompositeTable;
	
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect.
	 */
	private IInAppBillingService mService;	
	
	private ViewGroup mAnswerContainer;
	private Button mButtonA;
	private Button mButtonB;
	private Button mButtonC;
	private Button mButtonD;
	private Button mButtonE;		
	
	/**
	 * At most one popup is held. It is cleared by the popup's onDismiss callback and by
	 * onBackPressed.
	 */
	private AnswerDetailsPopup mAnswerDetailsPopupDisplayed;
	
	ServiceConnection mServiceConn = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(ComponentName name) {
	       mService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name, 
	      IBinder service) {
	       mService = IInAppBillingService.Stub.asInterface(service);
	   }
	};	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content_detail);
		
		initBillingService();
				
		initActionBar();
		// The panel buttons must be found before content loads, because
		// setCurrentContentCompositeTable uses them. The content query is asynchronous, so rows
		// arrive after onCreate returns.
		initQuestionNavigationPanel();
		initContentBySpecificType();		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Unbinds only while a service connection is held.
		uninintBillingService();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Rebuilding the menu reruns onCreateOptionsMenu. That re-reads the star state and
		// recounts notes, for example after returning from the notes screen.
		supportInvalidateOptionsMenu();
	}	
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// A non-null current row implies the adapter exists, since both are first set in the query
		// callback.
		if (mCurrentContentCompositeTable != null) {
			mContentPagerAdapter.pauseCurrentlyRunningVideoIfAny(mCurrentContentCompositeTable);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.content_detail, menu);

	    MenuItem favItem = menu.findItem(R.id.action_favorite);	    
	    if (favItem != null) {
			// The star icon mirrors mStarred, and the item stays disabled until a row is current.
			if (mCurrentContentCompositeTable != null) {
				favItem.setEnabled(true);
				favItem.setIcon(mCurrentContentCompositeTable.mStarred ? 
						R.drawable.btn_actionbar_favorite_active : R.drawable.btn_actionbar_favorite); 	    
			} else {
				favItem.setEnabled(false);
			}	    	
	    }
	    
	    final MenuItem noteItem = menu.findItem(R.id.action_comment);
	    if (noteItem != null) {
	    	// The comment item uses a custom action view. Taps on it don't reach
	    	// onOptionsItemSelected by themselves, so this listener forwards them.
	    	final TextView button = (TextView) MenuItemCompat.getActionView(noteItem);
	    	if (button != null) {
	    		button.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						onOptionsItemSelected(noteItem);
					}
				});
	    		
	    		// The count is redone every time the menu is created, which follows each
	    		// supportInvalidateOptionsMenu call.
	    		refreshCounterOnNotesMenuIcon(button);
	    	}	    
	    }
	    		
	    return true;
	}
	
	/**
	 * Counts text and audio notes for the current row on a background thread, then sets the badge
	 * text on the UI thread. Any failure, including no current row, is caught and leaves the count
	 * at 0.
	 */
	private void refreshCounterOnNotesMenuIcon(final TextView button) {
		new SafeAsyncTask<Integer>(){
			@Override
			public Integer call() throws Exception {
				Cursor cursor = null;
				Integer result = 0;
				try {
					cursor = QAPlatformApp.getApp().databaseHelper.getWritableDatabase().rawQuery(
							new QueryBuilder()
							.select("((SELECT count(*) from notes where content_id=c.id) + (SELECT count(*) from audio_notes where content_id=c.id)) as notes_count")
							.from("content as c")
							.where("c.id=" + mCurrentContentCompositeTable.mId)
							.result(), null);
					
					if (cursor != null && cursor.moveToFirst()) {
						int index = cursor.getColumnIndex("notes_count");
						if (index >= 0) {
							result = cursor.getInt(index);				
						}
				    }
				} catch(Exception ex) {
					ex.printStackTrace();
				} finally {
					if (cursor != null) cursor.close();
				}
				return result;
			}
			
			@Override
			public void onSuccess(Integer notesCount) {						
				// A zero count shows an empty badge rather than "0".
				button.setText(notesCount > 0 ? notesCount.toString() : "");
			}
			
		}.execute();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem favMenuItem = menu.findItem(R.id.action_favorite);
		// Visibility is forced on each prepare, while the enabled state and icon come from
		// onCreateOptionsMenu.
		favMenuItem.setVisible(true);
		
	    return true;
	} 		
	
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.action_favorite:
	        	if (mCurrentContentCompositeTable != null) {
	        		FlurryLogger.logMarkedAsFavorite();
	        		
	        		// The flag is toggled in memory before the menu is invalidated, so the redrawn
	        		// icon matches. FavoriteStorage persists the new value for that id.
	        		mCurrentContentCompositeTable.mStarred = !mCurrentContentCompositeTable.mStarred;
	        		
	        		FavoriteStorage.setFavorite(mCurrentContentCompositeTable.mStarred, mCurrentContentCompositeTable.mId);
	        		supportInvalidateOptionsMenu();
	        	}	        	
	            return true;
	        case R.id.action_comment:	        	
	        	if (mCurrentContentCompositeTable != null) {
	        		openContentNotesActivity();
	        	}
	        	return true;
	        case android.R.id.home: 
	            // Home goes through onBackPressed, so the video and popup checks below apply to it
	            // as well.
	            onBackPressed();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onBackPressed() {		
		// Either the pager or the popup can consume the key. If one does, the activity neither
		// dismisses the popup nor finishes.
		boolean isBackProcessed = true;
		if (mContentPagerAdapter != null) {
			isBackProcessed = !mContentPagerAdapter.handleBackKeyByVideoEnabledWebChromeClient();
		}
		// &= does not short-circuit, so the popup's handler is asked even when the pager already
		// consumed the key.
		isBackProcessed &= !(mAnswerDetailsPopupDisplayed != null ? mAnswerDetailsPopupDisplayed.handleBackKeyByVideoEnabledWebChromeClient() : false);
			
		if (isBackProcessed) {
			// The popup is dismissed and forgotten before the activity finishes.
			if (mAnswerDetailsPopupDisplayed != null) {
				mAnswerDetailsPopupDisplayed.dismiss();
				mAnswerDetailsPopupDisplayed = null;
			}			
			
			super.onBackPressed();
		}
	}		
	
	private void initContentBySpecificType() {
		mVolumeId = getIntent().getLongExtra(EXTRA_VOLUME_ID, -1);
		// A missing type defaults to 0, which no case handles.
		mContentType = getIntent().getIntExtra(EXTRA_CONTENT_TYPE, 0);		
		
		switch (mContentType) {
			case CONTENT_TYPE_ALL: {
				// queryVolume and the pager query run independently. Until the volume arrives,
				// flurryMarkerByContentType returns "Unknown" in this mode, for example for the
				// first row's read event.
				queryVolume();
				initPagerViewWithAllVolumeContent();
				break;
			}
			case CONTENT_TYPE_KEYWORD:
				// Keyword and favorites modes log the view here. All-content mode logs it in
				// queryVolume once the title is known.
				FlurryLogger.logViewingQuestions(flurryMarkerByContentType());
				mKeywordId = getIntent().getLongExtra(EXTRA_KEYWORD_ID, -1);
				
				initPagerViewWithKeywordVolumeContent();
				break;
			case CONTENT_TYPE_FAVORITES: {
				FlurryLogger.logViewingQuestions(flurryMarkerByContentType());
				initPagerViewWithFavoritesContent();
				break;
			}
		} 		
	}
	
	/**
	 * Label for analytics events. All-content mode uses the volume title once loaded, and
	 * otherwise "Unknown".
	 */
	private String flurryMarkerByContentType() {
		String marker = "Unknown";
		switch (mContentType) {
			case CONTENT_TYPE_ALL: {
				if (mVolume != null) {
					marker = mVolume.mTitle;
				}
				break;
			}
			case CONTENT_TYPE_KEYWORD:
				marker = "Keywords";
				break;
			case CONTENT_TYPE_FAVORITES: {
				marker = "Favorites";
				break;
			}						
		}
		
		return marker;
	}	
	
	private void queryVolume() {
		new SafeAsyncTask<VolumeTable>(){
			@Override
			public VolumeTable call() throws Exception {
				Cursor cursor = null;
				VolumeTable result = null;
				try {
					cursor = QAPlatformApp.getApp().databaseHelper.getWritableDatabase().rawQuery(
							new QueryBuilder().select("*").from("volumes").where(String.format("id=%d", mVolumeId)).result(), null);					
					
					if (cursor != null) {
						// An empty result makes get(0) throw inside the try. The error is caught,
						// so the volume stays null and no view is logged.
						result = VolumeTable.initialize(cursor).get(0);
					}						
					
				} catch(Exception ex) {
					ex.printStackTrace();
				} finally {
					if (cursor != null) cursor.close();
				}
				return result;
			}
			
			@Override
			public void onSuccess(VolumeTable volume) {						
				mVolume = volume;
				
				if (mVolume != null) FlurryLogger.logViewingQuestions(mVolume.mTitle);
			}
			
		}.execute();
	}	
	
	private void initActionBar() {		
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		refershActionBarWithNewContent();
	}	
	
	private void refershActionBarWithNewContent() {
	}
	
	/**
	 * Created on the UI thread, so posted runnables run there.
	 */
	private Handler mHandler = new Handler();
	private void initPagerViewWithVolumeContentReturnedByQuery(final String query) {
		mViewPager  = (ViewPager) findViewById(R.id.view_pager);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(final int position) {
				// The outgoing row is captured before being replaced, so the delayed runnable
				// pauses video on the page being left, half a second after the switch.
				final ContentCompositeTable previousContentCompositeTable = mCurrentContentCompositeTable;
				
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {							
						mContentPagerAdapter.pauseCurrentlyRunningVideoIfAny(previousContentCompositeTable);
					}
				}, 500);										
				
				setCurrentContentCompositeTable(mContentPagerAdapter.getItem(position));
			}
		});
		
		new SafeAsyncTask<Cursor>(){
			@Override
			public Cursor call() throws Exception {
				Cursor cursor = null;					
				try {
					cursor = QAPlatformApp.getApp().databaseHelper.getWritableDatabase().rawQuery(query, null);
					if (cursor != null) {
						// getCount forces SQLite to run the query here on the background thread
						// instead of later on the UI thread.
						cursor.getCount();
			    	}			
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				// The cursor is not closed here because the adapter reads from it. On failure it
				// is null, and onSuccess skips setup but still hides the progress indicator.
				return cursor;
			}
			
			@Override
			public void onSuccess(Cursor cursor) {						
			    if (cursor != null) {
			    	// The subtitle shows the row count: 1 uses the singular string, and any other
			    	// count, including 0, uses the plural form.
			    	int cursorCount = cursor.getCount();

			    	if (cursorCount == 1) {
			    		getSupportActionBar().setSubtitle(
			    				getString(R.string.content_detail_activity_subtitle_single));
			    	} else {
			    		getSupportActionBar().setSubtitle(
			    				getString(R.string.content_detail_activity_subtitle_plural, cursorCount));			    		
			    	}
			    	
			    	// An empty result, such as no favorites yet, gives no first item.
			    	final ContentCompositeTable firstContentItem = cursor.moveToFirst() ? ContentCompositeTable.initializeSingle(cursor) : null;			    	
			    	// The adapter takes this open cursor as its data.
			    	mContentPagerAdapter = new ContentPagerAdapter(ContentDetailActivity.this, cursor, false);
			    	mViewPager.setAdapter(mContentPagerAdapter);
			    	// Keeps two pages on each side alive.
			    	mViewPager.setOffscreenPageLimit(2);			    			    	
			    	
			    	// The pager does not call onPageSelected for the page it starts on, so start 0
			    	// sets the first row directly. A non-zero start moves the pager, which fires
			    	// onPageSelected. With 3 rows, a start of 5 is ignored and no row becomes
			    	// current.
			    	int startPosition = getIntent().getIntExtra(EXTRA_CONTENT_START_WITH, 0);
			    	if (startPosition == 0) { 
			    		if (firstContentItem != null) setCurrentContentCompositeTable(firstContentItem);
				    } else {
				    	if (startPosition < cursor.getCount()) {
				    		mViewPager.setCurrentItem(startPosition);
				    	}
				    }
			    }	
			    
			    findViewById(R.id.progress_indicator).setVisibility(View.GONE);
			}
			
		}.execute();
	}
	
	/**
	 * Needs a non-null row and a loaded pager and adapter. The order matters: the answer buttons
	 * are rebuilt for this row before the panel is collapsed and before the navigation buttons are
	 * enabled for its position.
	 */
	private void setCurrentContentCompositeTable(final ContentCompositeTable content) {
		mCurrentContentCompositeTable = content;
		if (mCurrentContentCompositeTable.mStatus == ContentCompositeTable.NEVER_TRIED_ANSWER_MARKER) {
			FlurryLogger.logReadUnattemptedQuestion(flurryMarkerByContentType());
		} else {
			FlurryLogger.logReadPreviouslyAnsweredQuestion(flurryMarkerByContentType());
		}
		
		supportInvalidateOptionsMenu();
		
		updateActionBarWithContent(mCurrentContentCompositeTable);
		relayoutAnswerContainerWithNewContent(mCurrentContentCompositeTable);
		// Every newly shown row starts with its answer panel hidden.
		setVisibleAnswerContainer(false);				
		relayoutNavigationPanel();
		
		// The purchase lookup is asynchronous, so the answer button's label and listener may
		// change shortly after this returns.
		checkPurchases();		
	}
	
	private void initPagerViewWithAllVolumeContent() {
		final String searchQuery = getIntent().getStringExtra(EXTRA_CONTENT_SEARCH_QUERY);
		if (TextUtils.isEmpty(searchQuery)) {
		 	initPagerViewWithVolumeContentReturnedByQuery(
		 			new QueryBuilder()
		 			.select(COMMON_SELECTION)
		 			.from("content as c")
		 			.where(String.format("volume_id=%d", mVolumeId))		 			
		 			.orderBy("item_num asc")
		 			.result());
		} else {
			// An asterisk is appended for an FTS prefix match unless the user typed one. For
			// example, "heart" becomes heart*, while "he*rt" stays as typed.
			String starredKeyword = searchQuery;
			if (!starredKeyword.contains("*")) {
				starredKeyword += "*";
			}
			// escape single quotes for the SQL string literal
			starredKeyword = starredKeyword.replace("'", "''");
			
		 	initPagerViewWithVolumeContentReturnedByQuery(
		 			new QueryBuilder()
		 			.select(COMMON_SELECTION)
		 			.from("content as c")
		 			.join("content_fts")
		 			.on("c.id = content_fts.rowid")
			 		.where(String.format("content_fts MATCH '%s'", starredKeyword))			 		
			 		.and(String.format("c.volume_id = %d", mVolumeId))
			 		.orderBy("c.set_num, c.item_num")
			 		.result());			
		}

	}
	
	/**
	 * The join condition is given through the and() clause. No ordering is set, so rows come back
	 * in SQLite's own order.
	 */
	private void initPagerViewWithKeywordVolumeContent() {
		initPagerViewWithVolumeContentReturnedByQuery(
				new QueryBuilder()
				.select(COMMON_SELECTION)
				.from("content as c")
				.join("keywords_content as kc")
				.where(String.format("kc.keyword_id=%d", mKeywordId))
				.and("c.id=kc.content_id")
				.and(String.format("c.volume_id=%d", mVolumeId))				
				.result());
	}
	
	/**
	 * Favorites ignore mVolumeId and list starred rows from every volume.
	 */
	private void initPagerViewWithFavoritesContent() {
		initPagerViewWithVolumeContentReturnedByQuery(
				new QueryBuilder()
				.select(COMMON_SELECTION)
				.from("content as c")				
				.where("starred=1")				
				.orderBy("item_num asc")
				.result());
	}	
	
	private void initQuestionNavigationPanel() {
		mShowHideAnswerButton = (Button) findViewById(R.id.hide_button);
		mPrevQuestionButton = (ImageButton) findViewById(R.id.prev_button);
		mNextQuestionButton = (ImageButton) findViewById(R.id.next_button);
		
		// Starts with the reveal behaviour, which checkPurchases may replace.
		mShowHideAnswerButton.setOnClickListener(mAnswerHideDefaultClickListener);
		
		View.OnClickListener prevNextClickListener = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (mViewPager != null) {
					// Both buttons share one listener and are told apart by identity.
					boolean isNext = (v == mNextQuestionButton);
					
					if (isNext) {
						FlurryLogger.logClickNextQuestion(flurryMarkerByContentType());
					} else {
						FlurryLogger.logClickPreviousQuestion(flurryMarkerByContentType());
					}
					
					int currentItemPosition = mViewPager.getCurrentItem();
					// No bounds check is needed here, because relayoutNavigationPanel disables
					// prev on page 0 and next on the last page.
					currentItemPosition += (isNext ? 1 : -1);
					mViewPager.setCurrentItem(currentItemPosition, true);
				}				
			}
		};
		
		mNextQuestionButton.setOnClickListener(prevNextClickListener);
		mPrevQuestionButton.setOnClickListener(prevNextClickListener);
	}

	private void setVisibleAnswerContainer(boolean isVisible) {
		mAnswerContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);	
		mShowHideAnswerButton.setText(getString(isVisible ? R.string.hide : R.string.answer));
	}
	
	private void relayoutNavigationPanel() {
		// With 10 rows at position 9, next is disabled and prev enabled. With a single row, both
		// are disabled.
		int currentItemPosition = mViewPager.getCurrentItem();
		if (currentItemPosition == mContentPagerAdapter.getCount()-1) {
			mNextQuestionButton.setEnabled(false);
		} else {
			mNextQuestionButton.setEnabled(true);;
		}
		if (currentItemPosition == 0) {
			mPrevQuestionButton.setEnabled(false);
		} else {
			mPrevQuestionButton.setEnabled(true);
		}		
	}
	
	/**
	 * The listener is rebuilt for each row, so it captures that row's content. Buttons at index
	 * mAnswerCount and above are hidden: a count of 3 shows A, B and C and hides D and E.
	 */
	private void relayoutAnswerContainerWithNewContent(final ContentCompositeTable content) {
		mAnswerContainer = (ViewGroup) findViewById(R.id.answer_container);
		mButtonA = (Button) findViewById(R.id.answer_button_a);
		mButtonB = (Button) findViewById(R.id.answer_button_b);
		mButtonC = (Button) findViewById(R.id.answer_button_c);
		mButtonD = (Button) findViewById(R.id.answer_button_d);
		mButtonE = (Button) findViewById(R.id.answer_button_e);
		
		View.OnClickListener listener = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String answer = null;
				if (v == mButtonA) {
					answer = "A";
				} else if (v == mButtonB) {
					answer = "B";
				} else if (v == mButtonC) {
					answer = "C";
				} else if (v == mButtonD) {
					answer = "D";
				} else if (v == mButtonE) {
					answer = "E";
				}
				
				if (content.mStatus == ContentCompositeTable.NEVER_TRIED_ANSWER_MARKER) {
					FlurryLogger.logQuestionAnswered(flurryMarkerByContentType());
				} else {
					FlurryLogger.logReAnswerPreviouslyAnsweredQuestions(flurryMarkerByContentType());
				}				
				FlurryLogger.logAnswerChosen(answer);
				
				// TextUtils.equals is null-safe, so a row with no correct answer counts every pick
				// as incorrect.
				boolean isCorrect = TextUtils.equals(answer, content.mCorrectAnswer);
				
				// Once cached, pressing the answer button reopens this result instead of showing
				// the letters again.
				mCachedAnswers.put((int) content.mId, answer);	
				// The status is updated in memory, so a later pick on this row logs as a
				// re-answer.
				content.mStatus = isCorrect? ContentCompositeTable.CORRECT_ANSWER_MARKER : ContentCompositeTable.INCORRECT_ANSWER_MARKER;
				AnswerProgressStorage.setAnswer(isCorrect, content.mId);
				
				displayAnswerDetailsPopup(mCurrentContentCompositeTable, isCorrect, answer);												

				setVisibleAnswerContainer(false);
			}
		};

		int index = 0;
		Button buttons[] = {mButtonA, mButtonB, mButtonC, mButtonD, mButtonE};		
		for (Button button : buttons) {
			button.setOnClickListener(listener);

			button.setVisibility(index < content.mAnswerCount ? View.VISIBLE : View.GONE);
			index++;
		}		
	}
	
	/**
	 * With no cached answer for the current row, this toggles the letter panel and its label. With
	 * a cached answer, it reopens the popup and recomputes correctness against mCorrectAnswer.
	 */
	private View.OnClickListener mAnswerHideDefaultClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mCurrentContentCompositeTable != null) {
				String cachedAnswer = mCachedAnswers.get((int) mCurrentContentCompositeTable.mId);
				if (cachedAnswer == null) {
					boolean isVisibleAnswerPanel = mAnswerContainer.getVisibility() == View.VISIBLE ? true : false;				
					setVisibleAnswerContainer(!isVisibleAnswerPanel);
				} else {
					boolean isCorrect = TextUtils.equals(cachedAnswer, mCurrentContentCompositeTable.mCorrectAnswer);
					displayAnswerDetailsPopup(mCurrentContentCompositeTable, isCorrect, cachedAnswer);
				}
			}
		}
	};
	
	private View.OnClickListener mAnswerHidePurchaseClickListener = new OnClickListener() {		
		@Override
		public void onClick(View v) {
			if (mCurrentContentCompositeTable != null) {
				if (mService != null) {
			        String sku = getResources().getString(R.string.config_product_template, 
			        		Long.toString(mCurrentContentCompositeTable.mSetNum));
			        try {
			            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), 
			            		sku, "inapp", null);
			            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			            if (pendingIntent != null) {
			                startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
			            }
			        } catch (RemoteException e) {
			            e.printStackTrace();
			        } catch (IntentSender.SendIntentException e) {
			            e.printStackTrace();
			        }
				}
			}			
		}
	};	
	
	/**
	 * Maps content ids, cast to int, to the letter last picked. It lives only in this activity
	 * instance.
	 */
	private SparseArray<String> mCachedAnswers = new SparseArray<String>();
	
	private void updateActionBarWithContent(final ContentCompositeTable content) {
		getSupportActionBar().setTitle(getString(R.string.content_detail_activity_title, content.mItemNum));		
	}
	
	private void initBillingService() {
	    // Setting the package makes the service intent explicit, which newer Android versions
	    // require for bindService.
	    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	    serviceIntent.setPackage("com.android.vending");
	    bindService(serviceIntent, mServiceConn, 
	        Context.BIND_AUTO_CREATE);
	}
	
	private void uninintBillingService() {
	    if (mService != null) {
	        unbindService(mServiceConn);
	    }		
	}
	
	/**
	 * Builds the product id from the row's set number and looks it up in the local purchases
	 * table. Only a first row with status 4 restores the reveal listener; any other status leaves
	 * the button as it was. No row at all switches the button to a store link.
	 */
	private void checkPurchases() {
		new SafeAsyncTask<ArrayList<PurchasesTable>>(){
			@Override
			public ArrayList<PurchasesTable> call() throws Exception {
				Cursor cursor = null;
				ArrayList<PurchasesTable> result = null;
				try {
					String sku = getResources().getString(R.string.config_product_template, 
			        		Long.toString(mCurrentContentCompositeTable.mSetNum));
					cursor = QAPlatformApp.getApp().databaseHelper.getWritableDatabase().rawQuery(
							new QueryBuilder().select("*").from("purchases").where(String.format("product_id='%s'", sku)).result(), null);					
					if (cursor != null) {
						result = PurchasesTable.initialize(cursor);
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				} finally {
					if (cursor != null) cursor.close();
				}
				return result;
			}
			
			@Override
			public void onSuccess(ArrayList<PurchasesTable> list) {
				if (list != null && list.size() > 0) {
					PurchasesTable purchase = list.get(0);
					switch (purchase.mStatus) {
					case 4: {						
						mShowHideAnswerButton.setText(getString(R.string.answer));
					    mShowHideAnswerButton.setOnClickListener(mAnswerHideDefaultClickListener);	
						break;
					}
					}
				} else {										 	 	
				 	mShowHideAnswerButton.setText("Get the App");
				 	mShowHideAnswerButton.setOnClickListener(new OnClickListener() {					
						@Override
						public void onClick(View v) {
						    final Context context = ContentDetailActivity.this;
							try{	        
						        // Opens the store listing through the market scheme first, and
						        // falls back to the web listing when no installed app handles that
						        // scheme.
						        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.example.app")));
						    }
						    catch(ActivityNotFoundException e)
						    {
						        context.startActivity(
						                        new Intent(Intent.ACTION_VIEW, 
						                        Uri.parse("https://play.google.com/store/apps/details?id=" + "com.example.app")));
						    }
						}
					});
				}
			}
			
		}.execute();			
	}
	
	/**
	 * Any popup already showing is dismissed first, so only one is referenced at a time.
	 */
	private void displayAnswerDetailsPopup(ContentCompositeTable currentContentTable, boolean isCorrectAnswer, String answer) {
		if (mAnswerDetailsPopupDisplayed != null) {
			mAnswerDetailsPopupDisplayed.dismiss();
		}		

		mAnswerDetailsPopupDisplayed = new AnswerDetailsPopup(this,
				new com.evnotra.qaplatform.popup.AnswerDetailsPopup.AnswerDetailsListener() {
			@Override
			public void onDismiss() {
				mAnswerDetailsPopupDisplayed = null;
			}
		});
		
		mAnswerDetailsPopupDisplayed.show(ContentDetailActivity.this, 
				currentContentTable, isCorrectAnswer, answer);
	}
	
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1001 must match the request code passed to startIntentSenderForResult. A null result
		// intent is ignored.
		if (requestCode == 1001 && data != null) {           
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    final String sku = jo.getString("productId");
                    // Once the product is recorded, the observer redraws the pager and reruns
                    // checkPurchases, so the answer button reflects the purchase.
                    PurchasesStorage.addProduct(sku, new Observer() {
						@Override
						public void update(Observable observable, Object data) {
							Log.e("onActivityResult>>>", sku);
							FlurryLogger.logBuySet(sku);
							mContentPagerAdapter.notifyDataSetChanged();
							checkPurchases();
						}
					});
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }    	
    }	
    
    /**
     * Callers must ensure a current row exists. The notes screen receives its id and item number.
     */
    private void openContentNotesActivity() {
		Intent intent = new Intent(this, ContentNotesActivity.class);
		intent.putExtra(ContentNotesActivity.EXTRA_CONTENT_ID, mCurrentContentCompositeTable.mId);
		intent.putExtra(ContentNotesActivity.EXTRA_QUESTION_NUM, mCurrentContentCompositeTable.mItemNum);
		startActivity(intent);		
    }
}
