/*
 * Holds process-wide static state for the app: the two content engines, the cache folder path, a
 * wifi lock and the analytics event names. It also has helpers that read and write settings in two
 * SharedPreferences files. initializeApp fills Crashlytics keys, creates the wifi lock, registers
 * Remote Config defaults parsed from XML unless they are already registered, starts an
 * asynchronous config fetch and settles cachePath. initializeEngines then builds or reuses the
 * engines, pruning the cache before each new DailyQuoteEngine, which needs cachePath set because
 * the cleanup builds Files from it. restartApp stops and clears that state and relaunches the
 * splash screen.
 */
package com.zaldafen.lessonsforlife;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.internal.config.zzal;
import com.google.android.gms.internal.config.zzv;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.storage.StorageException;
import com.caldemex.AppUtils;
import com.caldemex.NoDiskSpaceException;
import com.caldemex.UserManager;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Class holding the static state shared across the app.
 */
final class SharedStaticFields {
	/**
	 * Deletes cached items while the cache is larger than its limit
	 */
	private static void selectiveCleanUp() {
		Crashlytics.log("SharedStaticFields doSelectiveCleanUp");
		// Nothing is deleted unless getDirectorySize reports more than 35000000 for the cache
		// folder. Each later stage measures again, so stages escalate only as needed: loose root
		// entries first, then the whole Categories folder, then dated DailyQuotes entries.
		if (getCacheSize() > 35000000L) {
			// First try to find and delete unwanted files that are stored in the root folder
			// of cache
			File rootFolder = new File(cachePath);
			String[] files = rootFolder.list();
			for (String fileName : files) {
				// Containment, not equality, is tested, so a root entry named e.g.
				// "thumbnails_old" is kept; every other entry, file or folder, is deleted.
				if (!fileName.contains("Categories") && !fileName.contains("DailyQuotes") &&
						!fileName.contains("thumbnails")) {
					Crashlytics.log("Deletion target: " + fileName);
					try {
						// A failed deletion is logged and the loop goes on to the next entry.
						fileUtils.deleteRecursively(new File(cachePath + "/" + fileName));
					} catch (IOException e) {
						e.printStackTrace();
						Crashlytics.logException(e);
					}
				}
			}

			// If our deletions did not make a difference, delete all the categories
			// from cache
			File categoriesFolder = new File(cachePath + "/Categories");
			// Categories is dropped as a whole, and only when the root sweep left the cache still
			// over the limit.
			if (getCacheSize() > 35000000L &&
					categoriesFolder.exists()) {
				Crashlytics.log("Deleting categories: " + categoriesFolder.getAbsolutePath());
				try {
					fileUtils.deleteRecursively(categoriesFolder);
				} catch (IOException e) {
					e.printStackTrace();
					Crashlytics.logException(e);
				}
			}

			// If even that did not make a difference, delete old DailyQuotes as well
			if (getCacheSize() > 35000000L) {
				File dailyQuotesFolder = new File(cachePath + "/DailyQuotes");
				if (dailyQuotesFolder.exists()) {
					// The entry count of DailyQuotes sets how many past days are probed. With 5
					// entries daysToSubtract runs -5, -4, -3, -2, -1, so days are tried from five
					// days ago up to yesterday, oldest first, and today's folder is never reached.
					int daysToSubtract = dailyQuotesFolder.list().length;
					daysToSubtract *= -1;
					for (; daysToSubtract < 0; daysToSubtract++) {
						Calendar c = Calendar.getInstance();
						c.add(Calendar.DATE, daysToSubtract);
						Date day = c.getTime();
						// Folder names are matched as two-digit day, two-digit month and
						// four-digit year joined by dashes, formatted with Locale.US so the digits
						// do not depend on the device language.
						SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy",
								Locale.US);
						final String dateString = dateFormat.format(day);
						File folderPath = new File(dailyQuotesFolder + "/" + dateString);

						if (folderPath.exists()) {
							Crashlytics.log("Deleting: " + folderPath.getAbsolutePath());
							try {
								fileUtils.deleteRecursively(folderPath);
							} catch (IOException e) {
								e.printStackTrace();
								Crashlytics.logException(e);
							}

							// The loop stops as soon as the cache is at or under the limit, but
							// this check follows only a folder deletion; after a zip deletion the
							// loop moves on to the next day.
							if (getCacheSize() <= 35000000L)
								break;
						} else {
							// Folder not found, but check if it is compressed
							folderPath = new File(folderPath + ".zip");
							if (folderPath.exists()) {
								Crashlytics.log("Deleting: " + folderPath.getAbsolutePath());
								boolean deleted = folderPath.delete();
								if (!deleted) {
									Crashlytics.logException(new Exception("Failed to delete: " +
											folderPath));
								}
							}
						}
					}
				}
			}
		}

		// Create an empty file to tell gallery apps to not show this
		File mediaFile = new File(cachePath + "/.nomedia");
		// Runs on every call, even when no cleanup was needed; createNewFile leaves an existing
		// file alone and returns false.
		try {
			mediaFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}

	/**
	 * @return Size of the cache folder
	 */
	private static long getCacheSize() {
		File cacheFolder = new File(cachePath);
		// A missing folder counts as size 0, so selectiveCleanUp skips every stage before the
		// folder exists.
		if (!cacheFolder.exists()) {
			Crashlytics.log("Cache folder does not exist");
			return 0;
		}

		long size = fileUtils.getDirectorySize(cacheFolder);
		Crashlytics.log("Cache size is: " + String.valueOf(size));
		return size;
	}

	/**
	 * Created by initializeEngines only while null and kept until restartApp clears it.
	 */
	static CategoriesEngine categoriesEngine;
	/**
	 * Rebuilt by initializeEngines when its getToday() differs from the current local midnight;
	 * restartApp stops and clears it.
	 */
	static DailyQuoteEngine engine;
	private static WifiManager.WifiLock wifiLock;
	static boolean engineReady, running;
	static volatile boolean initialized;
	/**
	 * Absolute path chosen by initializeApp; null before that and again after restartApp.
	 */
	static String cachePath;
	private static final AppUtils fileUtils = AppUtils.getInstance();
	/**
	 * Names are looked up by position, as initializeApp does with index 50, so inserting or
	 * reordering an entry shifts every later name.
	 */
	static final String[] eventNames = {
									"engine_error"					, /* 0 */
									"no_internet_sa"				, /* 1 */
									"from_notification"				, /* 2 */
									"share_quote_"					, /* 3 */
									"share_image_"					, /* 4 */
									"set_wallpaper_"				, /* 5 */
									"open_books"					, /* 6 */
									"end_reached"					, /* 7 */
									"on_lock_image"					, /* 8 */
									"engine_error_ca"				, /* 9 */
									"open_about_us"					, /* 10 */
									"share_app"						, /* 11 */
									"open_facebook_page"			, /* 12 */
									"send_feedback"					, /* 13 */
									"rate_app"						, /* 14 */
									"try_dr_prevent"				, /* 15 */
									"try_take_a_walk"				, /* 16 */
									"try_love_quotes"				, /* 17 */
									"no_disk_space_sa"				, /* 18 */
									"from_notification_fb"			, /* 19 */
									"send_us_quote"					, /* 20 */
									"do_not_want_to_rate"			, /* 21 */
									"never_want_to_rate"			, /* 22 */
									"error_share_quote"				, /* 23 */
									"upvote"						, /* 24 */
									"swipe_top"						, /* 25 */
									"downvote"						, /* 26 */
									"swipe_bottom"					, /* 27 */
									"upgrade_click"					, /* 28 */
									"upgrade_snackbar_shown"		, /* 29 */
									"set_picture_as"				, /* 30 */
									"open_categories"				, /* 31 */
									"category_open_"				, /* 32 */
									"thumbnail_open_"				, /* 33 */
									"before_notification"			, /* 34 */
									"openDailyQuotes"				, /* 35 */
									"load_more"						, /* 36 */
									"text_quote_clicked"			, /* 37 */
									"wallpaper_start"				, /* 38 */
									"wallpaper_stop"				, /* 39 */
									"open_text_quotes"				, /* 40 */
									"wallpaper_set"					, /* 41 */
									"retry_clicked"					, /* 42 */
									"notification_shown"			, /* 43 */
									"feature_opened"				, /* 44 */
									"app_offline"					, /* 45 */
									"from_retry"					, /* 46 */
									"no_internet_ita"				, /* 47 */
									"no_internet_ia"				, /* 48 */
									"no_internet_dq"				, /* 49 */
									"no_disk_space_init"			, /* 50 */
									"no_disk_space_dq"				, /* 51 */
									"no_disk_space_ar"				, /* 52 */
									"save_to_gallery"				, /* 53 */
									"permission_denied"				, /* 54 */
									""								, /* 55 */
									""								, /* 56 */
									"open_privacy_policy"			, /* 57 */
									"upvote_failed"					, /* 58 */
									"feature_skipped"				, /* 59 */
									"first_run_no_internet"			, /* 60 */
									"first_run_success"				, /* 61 */
									"open_settings"					, /* 62 */
									"retry_ita"						, /* 63 */
									"retry_ia"						, /* 64 */
									"retry_tq"						, /* 65 */
									"notification_"					, /* 66 */
									"custom_notification_"			, /* 67 */
									"cq_share"						, /* 68 */
									"no_disk_space_ita"				, /* 69 */
									"no_disk_space_ia"				, /* 70 */
	};

	/**
	 * Synchronized on the class like initializeApp, so the two never interleave. The engine is
	 * reused only when it was built for today: an engine whose getToday() is yesterday's midnight
	 * is stopped, the cache is pruned and a new one is built.
	 */
	synchronized static void initializeEngines(Context context)
			throws StorageException, ParseException, IOException {
		Crashlytics.log("SharedStaticFields_initializeEngines");
		// Zeroing hour, minute, second and millisecond gives today's local midnight, the form
		// compared with engine.getToday().
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		Date today = c.getTime();

		if (categoriesEngine == null) {
			categoriesEngine = new CategoriesEngine(context);
		} else {
			Crashlytics.log("Using loaded categories engine");
		}

		if (engine == null) {
			// Cleanup precedes construction so a new engine starts on a pruned cache; a reused
			// engine skips cleanup.
			selectiveCleanUp();
			engine = new DailyQuoteEngine(context);
		} else {
			// Check if dates are the same, then engine is fresh
			if (!today.equals(engine.getToday())) {
				Crashlytics.log("SharedStaticFields halting old engine");
				engine.stop();
				selectiveCleanUp();
				engine = new DailyQuoteEngine(context);
			} else {
				Crashlytics.log("Using loaded engine");
			}
		}
	}

	/**
	 * Acquires the wifi lock, if one was created.
	 */
	static void acquireWifiLock() {
		// The lock is reference counted, so it stays held until each acquire is matched by a
		// releaseWifiLock call; both do nothing when no lock was created.
		if (wifiLock != null)
			wifiLock.acquire();
	}

	/**
	 * Releases wifi. {@link #acquireWifiLock()} must be called first.
	 */
	static void releaseWifiLock() {
		// Release wifi
		if (wifiLock != null)
			wifiLock.release();
	}

	/**
	 * Repeated calls reuse the wifi lock, the registered defaults and cachePath.
	 * NoDiskSpaceException comes only from the cache folder step, which runs after the fetch has
	 * been started.
	 */
	synchronized static void initializeApp(final Context context)
			throws NoDiskSpaceException {
		UserManager userManager = UserManager.getInstance(context);

		// The same device facts go into getUserInfoBundle, which also adds the device id.
		Crashlytics.setString("Network", AppUtils.getNetworkType(context).name());
		Crashlytics.setString("Connection", AppUtils.getConnectionType(context).name());
		Crashlytics.setString("Country", AppUtils.getCountryName(context));
		Crashlytics.setBool("IsConnected", AppUtils.isNetworkConnected(context));
		Crashlytics.setString("Locale", AppUtils.getSystemLanguage());
		Crashlytics.setLong("Lifetime", userManager.userLifetimeDays);
		Crashlytics.setLong("AppUpdateLifetime", userManager.updateLifetimeDays);

		LessonLog.i("lfl.SharedStaticFields", "Initializing app");

		// Get wifi manager and wifi lock
		if (wifiLock == null) {
			// Created only while wifiLock is null; if the service or lock is unavailable the field
			// stays null and the acquire and release helpers do nothing.
			WifiManager wifiManager = (WifiManager)
					context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				wifiLock = wifiManager.createWifiLock(
						WifiManager.WIFI_MODE_FULL, "com.example.quotes");
				// Reference counting is what makes every acquireWifiLock need its own
				// releaseWifiLock.
				if (wifiLock != null)
					wifiLock.setReferenceCounted(true);
			}
		}

		final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
		boolean defaultsLoaded;
		// The check below runs under the config's read lock, and the developer-mode change further
		// down runs under its write lock.
		remoteConfig.lock.readLock().lock();

		try {
			// Defaults count as loaded only when the "configns:firebase" entry carries the
			// remote_config_defaults resource id and a zzo() equal to configHolder.zzs(). This stops
			// repeated initializeApp calls from parsing the XML again.
			defaultsLoaded = remoteConfig.configHolder != null && remoteConfig.configHolder.zzr() != null &&
					remoteConfig.configHolder.zzr().get("configns:firebase") != null &&
					(R.xml.remote_config_defaults == ((zzal) remoteConfig.configHolder.zzr().get("configns:firebase")).getResourceId()
							&& remoteConfig.configHolder.zzs() ==
							((zzal) remoteConfig.configHolder.zzr().get("configns:firebase")).zzo());
			if (defaultsLoaded) {
				Log.isLoggable("FirebaseRemoteConfig", Log.DEBUG);
			}
		} finally {
			remoteConfig.lock.readLock().unlock();
		}

		// Load the defaults from the XML resource unless they are loaded already
		if (!defaultsLoaded) {
			// The XML is read by hand. Text counts as a key or value only inside a key or value
			// start tag, and a pair is stored when its entry tag closes with both parts set, after
			// which both are cleared. An entry without a value is not stored, and a repeated key
			// keeps the later value because HashMap.put overwrites.
			Map<String, Object> firebaseDefaultsMap = new HashMap<>();
			try {
				XmlResourceParser parser = remoteConfig.context.getResources().getXml(R.xml.remote_config_defaults);

				String tag = null;
				String key = null;
				String value = null;
				for (int xmlEvent = parser.getEventType(); xmlEvent != XmlPullParser.END_DOCUMENT; xmlEvent = parser.next()) {
					if (xmlEvent == XmlPullParser.START_TAG) {
						tag = parser.getName();
					} else if (xmlEvent == XmlPullParser.END_TAG) {
						if ("entry".equals(parser.getName())) {
							if (key != null && value != null) {
								firebaseDefaultsMap.put(key, value);
								key = null;
								value = null;
							}
						}
						// Clearing tag at every end tag keeps whitespace text between elements
						// from being read as a key or value.
						tag = null;
					} else if (xmlEvent == XmlPullParser.TEXT) {
						if ("key".equals(tag)) {
							key = parser.getText();
						} else if ("value".equals(tag)) {
							value = parser.getText();
						}
					}
				}

				// Wrap the default values inside a Resource under the resource id.
				zzal resource =
						new zzal(R.xml.remote_config_defaults, remoteConfig.configHolder.zzs());
				// Registered under the same "configns:firebase" key that the defaultsLoaded check
				// looks up.
				remoteConfig.configHolder.zza("configns:firebase", resource);

				// Any exception here is swallowed, leaving the defaults unset, and initializeApp
				// goes on to the fetch.
				remoteConfig.setDefaults(firebaseDefaultsMap, "configns:firebase");
			} catch (Exception e) {
				// Failures to load the defaults are ignored
			}
		}

		FirebaseRemoteConfigSettings settings;
		// Developer mode is turned on only when analytics is disabled for this user; otherwise the
		// settings are left untouched. The flag is written under the write lock, and
		// remoteConfig.c() runs only when the stored flag actually changes.
		if (!UserManager.getInstance(context).analyticsEnabled) {
			FirebaseRemoteConfigSettings.Builder builder =
					new FirebaseRemoteConfigSettings.Builder();
			builder.setDeveloperModeEnabled(true);
			settings = builder.build();
			remoteConfig.lock.writeLock().lock();

			try {
				boolean previousDeveloperModeState = remoteConfig.configHolder.isDeveloperModeEnabled();
				boolean newDeveloperModeState = settings.isDeveloperModeEnabled();
				remoteConfig.configHolder.zza(newDeveloperModeState);
				if (previousDeveloperModeState != newDeveloperModeState) {
					remoteConfig.c();
				}
			} finally {
				remoteConfig.lock.writeLock().unlock();
			}
		}

		// The fetch is only started here; initializeApp returns without waiting, so values read
		// right after it may not yet reflect this fetch.
		Task<Void> mResult = remoteConfig.a(new zzv(remoteConfig.context));

		// async…
		mResult.addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				// activateFetched() is called before any value is read from the fetched data. DISABLE_UPDATER is
				// recorded only on API 23 and above.
				if (task.isSuccessful()) {
					LessonLog.i("lfl.SharedStaticFields", "Successfully fetched firebase remote config data");
					remoteConfig.activateFetched();
					Crashlytics.setBool("DISABLE_PREFETCH",
							remoteConfig.getBoolean("DISABLE_PREFETCH", "configns:firebase"));

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						Crashlytics.setBool("DISABLE_UPDATER",
								remoteConfig.getBoolean("DISABLE_UPDATER",
										"configns:firebase"));
					}
				} else {
					// On failure nothing is activated, so previously activated values or the
					// defaults stay in effect.
					LessonLog.e("lfl.SharedStaticFields", "Failed to fetch firebase remote config data");
				}
			}
		});

		// Initialize the cache folder which will be used throughout
		// the app
		if (cachePath == null) {
			// The first non-null of the external cache, internal files and internal cache
			// directories becomes cachePath, and it is kept across calls until restartApp clears
			// it.
			File cacheFolder = context.getExternalCacheDir();
			Crashlytics.log("Trying path: " + cacheFolder);
			if (cacheFolder == null) {
				cacheFolder = context.getFilesDir();
				Crashlytics.log("Trying path: " + cacheFolder);
				if (cacheFolder == null) {
					cacheFolder = context.getCacheDir();
					Crashlytics.log("Trying path: " + cacheFolder);
					// Only when all three are null is NoDiskSpaceException thrown, with event name
					// 50 as its message.
					if (cacheFolder == null) {
						// THIS DEVICE DOES NOT EVEN HAVE MEMORY TO STORE
						// IMAGE CACHE!!
						throw new NoDiskSpaceException(eventNames[50]);
					}
				}
			}

			cachePath = cacheFolder.getAbsolutePath();
			Crashlytics.log("Using path: " + cacheFolder.getAbsolutePath());
		}

		File f = new File(cachePath);
		// Runs on every call so a removed folder is recreated; the boolean result is ignored.
		f.mkdirs();
	}

	static void createDailyNotification(Context context, boolean createForToday) {
		Crashlytics.log("createDailyNotification");
		// The existing alarm is cancelled before the enabled check, so turning notifications off
		// leaves no alarm scheduled.
		AppUtils.cancelAlarm(context, 1, AlarmReceiver.class);
		if (!isNotificationEnabled(context)) {
			return;
		}

		// getNotificationDate always returns today at the set time, even if that time has passed.
		Date time = getNotificationDate(context);
		// With createForToday false the alarm moves one day on, e.g. a 08:30 setting schedules
		// tomorrow at 08:30.
		if (!createForToday) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(time);
			calendar.add(Calendar.DATE, 1);
			time = calendar.getTime();
		}

		AppUtils.scheduleDailyAlarm(context, time.getTime(), AlarmReceiver.class);
	}

	static boolean isWallpaperRunning(Context context) {
		SharedPreferences prefs =
				context.getSharedPreferences("lfl.Main3Activity", Context.MODE_PRIVATE);
		return prefs.getBoolean("wallpaperRunning", false);
	}

	static void setWallpaperRunning(Context context, boolean running) {
		SharedPreferences prefs =
				context.getSharedPreferences("lfl.Main3Activity", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("wallpaperRunning", running).apply();
	}

	static void setSurveyCompleted(Context context, boolean completed) {
		SharedPreferences prefs =
				context.getSharedPreferences("lfl.Main3Activity", Context.MODE_PRIVATE);
		// Kept in the same "lfl.Main3Activity" file as the wallpaper flag.
		prefs.edit().putBoolean("survey_completed", completed).apply();
	}

	/**
	 * @return Returns daily quote notification time
	 */
	static int[] getNotificationTime(Context context) {
		SharedPreferences prefs =
				context.getSharedPreferences("lfl.SharedStaticFields", Context.MODE_PRIVATE);
		int hr, min;

		int[] retVal = new int[2];

		// Load notification time
		hr = prefs.getInt("notificationTimeHr",
				(int) FirebaseRemoteConfig.getInstance().getLong("DAILY_NOTIFICATION_TIME_HR", "configns:firebase"));
		min = prefs.getInt("notificationTimeMin",
				(int) FirebaseRemoteConfig.getInstance().getLong("DAILY_NOTIFICATION_TIME_MIN", "configns:firebase"));
		// Index 0 holds the hour and index 1 the minute.
		retVal[0] = hr;
		retVal[1] = min;

		return retVal;
	}

	/**
	 * @return Returns daily quote notification date
	 */
	static Date getNotificationDate(Context context) {
		int[] times = getNotificationTime(context);

		Calendar localCalendar = Calendar.getInstance();
		// Adding zero days leaves the date unchanged, so {7, 15} gives today at 07:15:00.000.
		localCalendar.add(Calendar.DATE,0);
		localCalendar.set(Calendar.HOUR_OF_DAY, times[0]);
		localCalendar.set(Calendar.MINUTE, times[1]);
		localCalendar.set(Calendar.SECOND, 0);
		localCalendar.set(Calendar.MILLISECOND, 0);

		return localCalendar.getTime();
	}

	/**
	 * Set the time as daily notification time
	 *
	 * @param dailyNotificationTime
	 * 		Notification time, stored as hour and minute
	 */
	static void setNotificationTime(Context context, int[] dailyNotificationTime) {
		SharedPreferences prefs =
				context.getSharedPreferences("lfl.SharedStaticFields", Context.MODE_PRIVATE);
		// Store notification time
		prefs.edit().putInt("notificationTimeHr", dailyNotificationTime[0]).apply();
		prefs.edit().putInt("notificationTimeMin", dailyNotificationTime[1]).apply();
	}

	/**
	 * @param enabled
	 * 		Set whether daily notifications must be created or not
	 */
	static void setNotificationEnabled(Context context, boolean enabled) {
		SharedPreferences prefs =
				context.getSharedPreferences("lfl.SharedStaticFields", Context.MODE_PRIVATE);
		// While false, createDailyNotification only cancels the alarm and schedules nothing.
		prefs.edit().putBoolean("notificationEnabled", enabled).apply();
	}

	/**
	 * @return Checks if user has disabled notifications or not
	 */
	static boolean isNotificationEnabled(Context context) {
		SharedPreferences prefs =
				context.getSharedPreferences("lfl.SharedStaticFields", Context.MODE_PRIVATE);
		// Defaults to true, so notifications are on until the user turns them off.
		return prefs.getBoolean("notificationEnabled", true);
	}

	static Intent createRestartIntent(Context context) {
		Intent i = new Intent(context, SplashActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// makeRestartActivityTask builds a launcher intent for SplashActivity's component that
		// clears the existing task.
		return Intent.makeRestartActivityTask(i.getComponent());
	}

	static void restartApp(Context context) {
		Crashlytics.log("Restarting app");
		// The engine is stopped before the reference is dropped. With engine, categoriesEngine and
		// cachePath cleared, the next initializeApp and initializeEngines build them anew; the
		// wifi lock and Remote Config state are kept.
		if (engine != null) {
			engine.stop();
			engine = null;
		}
		categoriesEngine = null;
		cachePath = null;

		context.startActivity(SharedStaticFields.createRestartIntent(context));
	}

	static Bundle getUserInfoBundle(Context context) {
		Crashlytics.log("SharedStaticFields getUserInfoBundle");
		Bundle bundle = new Bundle();

		UserManager manager = UserManager.getInstance(context);

		bundle.putString("Network", AppUtils.getNetworkType(context).name());
		bundle.putString("Connection", AppUtils.getConnectionType(context).name());
		bundle.putString("Country", AppUtils.getCountryName(context));
		// The device id goes only into this bundle, not into the Crashlytics keys set by
		// initializeApp.
		bundle.putString("UniqueId", manager.deviceId);
		bundle.putBoolean("IsConnected", AppUtils.isNetworkConnected(context));
		bundle.putLong("Lifetime", manager.userLifetimeDays);
		bundle.putLong("AppUpdateLifetime", manager.updateLifetimeDays);

		return bundle;
	}

	/**
	 * @param context
	 * 		App context
	 * @return Returns true if the user was marked as premium user,
	 * false otherwise
	 */
	static boolean isUserPremium(Context context) {
		Crashlytics.log("SharedStaticFields isUserPremium");
		SharedPreferences preferences =
				context.getSharedPreferences("lfl.SharedStaticFields", Context.MODE_PRIVATE);
		// False until setPremiumUser runs.
		return preferences.getBoolean("premiumUser", false);
	}

	static void setPremiumUser(Context context) {
		Crashlytics.log("SharedStaticFields setPremiumUser");
		SharedPreferences preferences =
				context.getSharedPreferences("lfl.SharedStaticFields", Context.MODE_PRIVATE);
		// Only ever stores true; nothing in this class clears the flag.
		preferences.edit().putBoolean("premiumUser", true).apply();
	}

	/**
	 * Makes sure that previous "fromNotification" tags are removed and that the sole
	 * purpose is set to true
	 *
	 * @param activityIntent
	 * 		Intent passed to some activity
	 * @param type
	 * 		Notification type. Valid values are "fromNotification", "fromWidget",
	 * 		"fromCQNotification" and "fromFBNotification"
	 */
	static void putNotificationSourceExtra(Intent activityIntent, String type) {
		// All four flags are reset first, so an intent reused from an earlier source carries
		// exactly one true flag. An unknown type still leaves all four false before the exception
		// is thrown.
		activityIntent.putExtra("fromCQNotification", false);
		activityIntent.putExtra("fromFBNotification", false);
		activityIntent.putExtra("fromNotification", false);
		activityIntent.putExtra("fromWidget", false);

		switch (type) {
			case "fromNotification":
				activityIntent.putExtra("fromNotification", true);
				break;
			case "fromWidget":
				activityIntent.putExtra("fromWidget", true);
				break;
			case "fromCQNotification":
				activityIntent.putExtra("fromCQNotification", true);
				break;
			case "fromFBNotification":
				activityIntent.putExtra("fromFBNotification", true);
				break;
			default:
				throw new IllegalArgumentException("Unsupported type: " + type);
		}
	}

	static FirebaseAnalytics initAnalytics(Context context) {
		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
		// Collection follows the user's analyticsEnabled setting.
		analytics.setAnalyticsCollectionEnabled(
				UserManager.getInstance(context.getApplicationContext()).analyticsEnabled);

		String connectionName;
		// The network_type property is "WIFI" on wifi, the mobile network type name on mobile
		// data, and "UNKNOWN" for anything else.
		switch (AppUtils.getConnectionType(context)) {
			case WIFI:
				connectionName = AppUtils.ConnectionType.WIFI.name();
				break;
			case MOBILE_DATA:
				connectionName = AppUtils.getNetworkType(context).name();
				break;
			default:
				connectionName = AppUtils.ConnectionType.UNKNOWN.name();
		}

		analytics.setUserProperty("network_type", connectionName);
		return analytics;
	}
}
