/*
 * Shows one volume, chosen by a long id in the launching intent. onCreate starts two independent
 * background loads. One reads the volume row for the action bar title and analytics. The other
 * reads the volume's info rows; when it finishes, the tabs are built and then filled. Filling
 * parses each stored archive off the UI thread and renders it, while the stats tab counts answer
 * statuses of the volume's content rows. The reset button zeroes those statuses and runs the count
 * again.
 */
package com.evnotra.oto;

import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TabHost;

import com.evnotra.qaplatform.QAPlatformApp;
import com.evnotra.qaplatform.QAPlatformBaseActivity;
import com.evnotra.qaplatform.db.QueryBuilder;
import com.evnotra.qaplatform.db.table.ContentCompositeTable;
import com.evnotra.qaplatform.db.table.VolumeInfoTable;
import com.evnotra.qaplatform.db.table.VolumeTable;
import com.evnotra.qaplatform.flurry.FlurryLogger;
import com.evnotra.qaplatform.safari.SafariWebArchParser;
import com.evnotra.qaplatform.safari.SafariWebArchRenderer;
import com.evnotra.qaplatform.safari.SafariWebArchStorage;
import com.evnotra.qaplatform.view.TabIndicator;
import com.evnotra.qaplatform.view.VolumeProgressComplexView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import roboguice.util.SafeAsyncTask;

/**
 * Activity for displaying tabs of volume info and progress. Each tab displays one page of webarchive.
 * The last tab contains progress for current volume and gives possibility to reset test-results for this volume.
 */
public class VolumeInfoActivity extends QAPlatformBaseActivity {
	/**
	 * Intent extra key whose long value selects the volume; when it is absent, onCreate sees -1
	 * and loads nothing.
	 */
	public static String EXTRA_VOLUME_ID = "extra_volume_id";

	private long mVolumeId;
	/**
	 * Set only by the volume load task and stays null until that task succeeds, which is why reset
	 * logging checks it first.
	 */
	private VolumeTable mVolume;
	/**
	 * Filled on a background thread by the info load task and null if that query failed; its first
	 * three rows feed the three tabs in order.
	 */
	private ArrayList<VolumeInfoTable> mVolumeInfos;
	/**
	 * Rows holding only the status column, reloaded each time the progress view is initialized.
	 */
	private ArrayList<ContentCompositeTable> mAllContent;

	private TabHost mTabsInfo;
	private VolumeProgressComplexView mVolumeProgressView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_volume_info);

		mVolumeId = getIntent().getLongExtra(EXTRA_VOLUME_ID, -1);
		// Without a valid id neither task runs, so no tabs, title or up button appear.
		if (mVolumeId != -1) {
			// SafeAsyncTask runs call() off the UI thread and onSuccess on it; this task and the
			// info task are not ordered, so either may finish first.
			SafeAsyncTask<VolumeTable> loadVolumeTask = new SafeAsyncTask<VolumeTable>() {
				@Override
				public VolumeTable call() throws Exception {
					Cursor cursor = null;
					try {
						VolumeTable volume = null;
						cursor = QAPlatformApp.getApp().databaseHelper.getWritableDatabase()
								.rawQuery(new QueryBuilder().select("*")
										.from("volumes")
										.where(String.format("id=%d", mVolumeId))
										.result(), null);
						if (cursor != null) {
							volume = VolumeTable.initialize(cursor).get(0);
						}
						return volume;
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
					return null;
				}

				@Override
				public void onSuccess(VolumeTable volume) {
					if (volume != null) {
						mVolume = volume;
						getSupportActionBar().setTitle(volume.mTitle);
						FlurryLogger.logOpenInformation(volume.mTitle);
					}
				}
			};
			loadVolumeTask.execute();

			SafeAsyncTask<Void> loadVolumeInfoTask = new SafeAsyncTask<Void>() {
				@Override
				public Void call() throws Exception {
					Cursor cursor = null;
					try {
						cursor = QAPlatformApp.getApp().databaseHelper.getWritableDatabase()
								.rawQuery(new QueryBuilder().select("*")
										.from("volume_info")
										.where(String.format("volume_id=%d", mVolumeId))
										.result(), null);
						// The rows go into the field rather than the task's return value;
						// onSuccess reads the field after call() completes.
						mVolumeInfos = VolumeInfoTable.initialize(cursor);
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
					return null;
				}

				@Override
				public void onSuccess(Void result) {
					if (mVolumeInfos != null) {
						// Tabs must exist before their content is filled, and initInfoTabs also
						// hides the web views that have no info row.
						initInfoTabs();
						initInfoTabsContent();
					}
				}
			};
			loadVolumeInfoTask.execute();

			initActionBar();
		}
	}

	/**
	 * Wires the reset button and loads the answer counts. The reset's onSuccess calls this method
	 * again, which replaces the click listener and refreshes the counts.
	 */
	private void initVolumeProgressView() {
		Button clearButton = (Button)findViewById(R.id.clear_button);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The shared spinner stays visible until the update task finishes.
				findViewById(R.id.info_progress).setVisibility(View.VISIBLE);
				SafeAsyncTask<Void> clearTask = new SafeAsyncTask<Void>() {
					@Override
					public Void call() throws Exception {
						Cursor cursor = null;
						try {
							cursor = QAPlatformApp.getApp().databaseHelper.getWritableDatabase()
									.rawQuery(new QueryBuilder()
											.update("content")
											.set("status=0")
											.where("volume_id=" + mVolumeId)
											.result(), null);
						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
							if (cursor != null) {
								// Moving the cursor makes the raw update statement run.
								cursor.moveToFirst();
								cursor.close();
							}
						}
						return null;
					}

					@Override
					public void onSuccess(Void result) {
						findViewById(R.id.info_progress).setVisibility(View.GONE);
						// Re-reading the statuses after the update makes the view show the zeroed
						// counts.
						initVolumeProgressView();
						// Logged only once the volume task has loaded mVolume.
						if (mVolume != null) {
							FlurryLogger.logResetStatistics(mVolume.mTitle);
						}
					}
				};
				clearTask.execute();
			}
		});

		SafeAsyncTask<Void> loadAllContentTask = new SafeAsyncTask<Void>() {
			@Override
			public Void call() throws Exception {
				Cursor cursor = null;
				try {
					// Only the status column is selected, since the counting in onSuccess uses
					// nothing else.
					cursor = QAPlatformApp.getApp().databaseHelper.getWritableDatabase()
							.rawQuery(new QueryBuilder().select("status")
									.from("content")
									.where(String.format("volume_id=%d", mVolumeId))
									.result(), null);
					if (cursor != null) {
						mAllContent = ContentCompositeTable.initialize(cursor);
						cursor.close();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				return null;
			}

			@Override
			public void onSuccess(Void result) {
				mVolumeProgressView = (VolumeProgressComplexView)findViewById(R.id.answer_progress);
				// Example: four rows with statuses correct, incorrect, 0 and correct give a
				// maximum of 4, with 2 correct and 1 incorrect. The 0 row, as written by reset,
				// counts in neither.
				mVolumeProgressView.setMaxNumber(mAllContent.size());
				int correctAnswers = 0;
				int incorrectAnswers = 0;
				for (ContentCompositeTable content : mAllContent) {
					// Status 1 marks a correct answer, -1 an incorrect one.
					if (content.mStatus == ContentCompositeTable.CORRECT_ANSWER_MARKER) {
						correctAnswers++;
					}
					if (content.mStatus == ContentCompositeTable.INCORRECT_ANSWER_MARKER) {
						incorrectAnswers++;
					}
				}
				mVolumeProgressView.setCorrectNumber(correctAnswers);
				mVolumeProgressView.setIncorrectNumber(incorrectAnswers);
			}
		};
		loadAllContentTask.execute();
	}

	/**
	 * Shows the spinner and starts the stats load, then parses up to three archives in the
	 * background and renders each one that parsed.
	 */
	private void initInfoTabsContent() {
		findViewById(R.id.info_progress).setVisibility(View.VISIBLE);

		initVolumeProgressView();

		// A mutable holder lets the anonymous task store its results, because it can capture only
		// final locals.
		class Storages {
			SafariWebArchStorage storageFirst;
			SafariWebArchStorage storageSecond;
			SafariWebArchStorage storageThird;
		}
		final Storages storages = new Storages();
		SafeAsyncTask<Void> parseWebarchiveTask = new SafeAsyncTask<Void>() {
			@Override
			public Void call() throws Exception {
				// One parser instance handles all three archives in sequence.
				SafariWebArchParser parser = new SafariWebArchParser(VolumeInfoActivity.this);

				// Each archive has its own try block. A missing row, such as get(2) when the
				// volume has two info rows, or a parse failure leaves only that storage null, and
				// the others still load.
				try {
					byte[] webarch = mVolumeInfos.get(0).mWebarchive;
					InputStream stream = new ByteArrayInputStream(webarch, 0, webarch.length);
					if (stream != null) {
						storages.storageFirst = parser.parse(stream);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				try {
					byte[] webarch = mVolumeInfos.get(1).mWebarchive;
					InputStream stream = new ByteArrayInputStream(webarch, 0, webarch.length);
					if (stream != null) {
						storages.storageSecond = parser.parse(stream);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				try {
					byte[] webarch = mVolumeInfos.get(2).mWebarchive;
					InputStream stream = new ByteArrayInputStream(webarch, 0, webarch.length);
					if (stream != null) {
						storages.storageThird = parser.parse(stream);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				return null;
			}

			@Override
			public void onSuccess(Void result) {
				SafariWebArchRenderer webpage = null;

				// Null storages are skipped, so that slot's web view is left unrendered.
				if (storages.storageFirst != null) {
					webpage = (SafariWebArchRenderer)findViewById(R.id.web_view_first);
					webpage.renderSafariWebArchStorage(storages.storageFirst);
				}

				if (storages.storageSecond != null) {
					webpage = (SafariWebArchRenderer)findViewById(R.id.web_view_second);
					webpage.renderSafariWebArchStorage(storages.storageSecond);
				}

				if (storages.storageThird != null) {
					webpage = (SafariWebArchRenderer)findViewById(R.id.web_view_third);
					webpage.renderSafariWebArchStorage(storages.storageThird);
				}

				((ProgressBar)findViewById(R.id.info_progress)).setVisibility(View.GONE);
			}
		};
		parseWebarchiveTask.execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow enabled in initActionBar arrives as android.R.id.home and behaves like
		// back.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void initActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void initInfoTabs() {
		mTabsInfo = (TabHost)findViewById(R.id.tabs_info);
		// setup() must run before tabs are added to a TabHost obtained by id.
		mTabsInfo.setup();

		int tabNumber = 0;
		for (VolumeInfoTable volumeInfo : mVolumeInfos) {
			if (tabNumber >= 3) break; // Maximum three tabs.

			// Each tab's tag and upper-cased indicator both come from the info row's title.
			TabHost.TabSpec spec = mTabsInfo.newTabSpec(volumeInfo.mTitle);
			switch (tabNumber) {
				case 0:
					spec.setContent(R.id.web_view_first);
					break;
				case 1:
					spec.setContent(R.id.web_view_second);
					break;
				case 2:
					spec.setContent(R.id.web_view_third);
					break;
			}
			spec.setIndicator(new TabIndicator(this, volumeInfo.mTitle.toUpperCase()));
			mTabsInfo.addTab(spec);
			tabNumber++;
		}

		// Hides the web views of unused slots; with one info row, tabNumber starts here at 1 and
		// the second and third views are hidden.
		for (; tabNumber < 3; tabNumber++) {
			switch (tabNumber) {
				case 0:
					findViewById(R.id.web_view_first).setVisibility(View.GONE);
					break;
				case 1:
					findViewById(R.id.web_view_second).setVisibility(View.GONE);
					break;
				case 2:
					findViewById(R.id.web_view_third).setVisibility(View.GONE);
					break;
			}
		}

		// The stats tab is always added last, after zero to three info tabs.
		TabHost.TabSpec spec = mTabsInfo.newTabSpec("Stats");
		spec.setContent(R.id.view_stats);
		spec.setIndicator(new TabIndicator(this, R.string.tab_indicator_stats));
		mTabsInfo.addTab(spec);
	}
}
