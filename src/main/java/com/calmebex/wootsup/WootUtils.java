/*
 * Static helpers shared across the app. The largest group caches each site's FlatBuffers Scene in
 * a private file named site plus ".bin". readSiteFile and writeSite guard each file with a
 * per-name read/write lock from lockFor, so readers run together but not during a write.
 * readOffers and findMonsters build MonsterValidator lists from those cached Scenes, and
 * clearCache removes the files and the search index. The rest compress and decompress text with
 * zlib, read preferences, build email and Play Store intents, start the service, schedule the
 * daily alarm, manage one progress dialog and busy flag, and format text and image sizes.
 */
package com.calmebex.wootsup;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import logging.debug.AppLog;

import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class WootUtils {

	/**
	 * Set when showProgress shows a dialog and cleared when it hides it; shared by every caller.
	 */
	private static ProgressDialog progressDialog;
	private static boolean busy;
	/**
	 * Maps file names to locks and is guarded by lockMonitor. Entries are never removed, so a
	 * given name always maps to the same lock object.
	 */
	private static final HashMap<String, ReentrantReadWriteLock> locks = new HashMap<>();
	private static final Object lockMonitor = new Object();

	/**
	 * Get-or-create happens inside one synchronized block, so two threads asking for the same name
	 * never end up with different locks.
	 */
	private static ReentrantReadWriteLock lockFor(final String key) {
		synchronized(lockMonitor) {
			if (locks.containsKey(key)) {
				return locks.get(key);
			}
			else {
				final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
				locks.put(key, lock);
				return lock;
			}
		}
	}

	static Scene readSite(final Context context, final String site) {
		return readSiteFile(context, site);
	}

	/**
	 * Returns null, after logging, when the file is missing (FileNotFoundException is an
	 * IOException), cannot be read, or fails to parse.
	 */
	static Scene readSiteFile(final Context context, final String site) {
		final String fileName = site + ".bin";
		BufferedInputStream inStream = null;
		ByteBuffer byteBuffer = null;
		lockFor(fileName).readLock().lock();
		try {
			inStream = new BufferedInputStream(context.openFileInput(fileName));
			// The whole file is copied into memory while the read lock is held, so parsing below
			// works on a private copy even if a writer then replaces the file.
			byte[] contents = ByteStreams.toByteArray(inStream);
			byteBuffer = ByteBuffer.wrap(contents);
		}
		catch (IOException ex) {
			AppLog.log("readFlatSite " + fileName + " " + ex);
		}
		finally {
			lockFor(fileName).readLock().unlock();
			if (inStream != null) {
				try {
					inStream.close();
				}
				catch (IOException ex) {
					AppLog.log("readFlatSite " + fileName + " " + ex);
				}
			}
		}
		if (byteBuffer != null) {
			try {
				// A RuntimeException while wrapping the root is logged and falls through to null.
				return Scene.getRootAsScene(byteBuffer);
			}
			catch(RuntimeException ex) {
				AppLog.log("readFlatSite " + fileName + " " + ex);
			}
		}
		return null;
	}

	static Scene indexSite(final Context context, final Scene scene, final SiteIndex.Indexer indexer) {
		// The Scene is written to its cache file before it is indexed, and the same instance is
		// returned.
		writeSite(context, scene);
		indexer.indexSite(scene);
		return scene;
	}

	/**
	 * Keeps only the part of each key before its first '-', or the whole key if it has no '-'. It
	 * sorts those parts so input order does not matter, joins them without a separator and returns
	 * their MD5 as lowercase hex. For example, ["b-2","a-1"] gives "b","a", which sorts to "ab"
	 * before hashing. BigInteger drops leading zeros, so the hex can be shorter than 32
	 * characters. The result is null if hashing fails.
	 */
	static String digestKeys(final ArrayList<String> keys) {
		final ArrayList<String> idList = new ArrayList<>();
		for (String key : keys) {
			final String ids[] = key.split("-");
			idList.add(ids[0]);
		}
		Collections.sort(idList);
		final String digestKey = TextUtils.join("", idList);
		String digest = null;
		try {
			final MessageDigest m = MessageDigest.getInstance("MD5");
			m.update(digestKey.getBytes("UTF-8"));
			digest = new BigInteger(1, m.digest()).toString(16);
		}
		catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		return digest;
	}

	/**
	 * The file name comes from scene.getName(), and the bytes written run from the buffer's
	 * position to its limit in its backing array. Failures are only logged; the scene is returned
	 * either way.
	 */
	static Scene writeSite(final Context context, final Scene scene) {
		final ByteBuffer byteBuffer = scene.getByteBuffer();
		final String fileName = scene.getName() + ".bin";
		OutputStream outStream = null;
		// The write lock waits for current readers of this file to finish and blocks new ones
		// until the file is closed for writing.
		lockFor(fileName).writeLock().lock();
		try {
			outStream = new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
			outStream.write(byteBuffer.array(), byteBuffer.position(), byteBuffer.remaining());
			outStream.flush();
		}
		catch (SecurityException | IOException ex) {
			AppLog.log("writeFlatSite " + fileName + " " + ex);
		}
		catch (NullPointerException ex) {
			AppLog.log("writeFlatSite " + fileName + " " + ex);
			AppLog.log("out " + outStream);
		}
		finally {
			lockFor(fileName).writeLock().unlock();
			if (outStream != null) {
				try {
					outStream.close();
				}
				catch (IOException ex) {
					AppLog.log("writeFlatSite " + fileName + " " + ex);
				}
			}
		}
		return scene;
	}

	/**
	 * Follows the same naming as readOffers: a site's main file and, when the site has a plus URL,
	 * its ".plus" file. The search index is cleared afterwards.
	 */
	static void clearCache(final Context context) {
		final WootSiteData[] sites = WootSiteData.getSiteData(context);
		for (WootSiteData wootSiteData : sites) {
			deleteCacheFile(context, wootSiteData.site);
			if (wootSiteData.plusurl != null) {
				deleteCacheFile(context, wootSiteData.site + ".plus");
			}
		}
		SiteIndex.clearAll(context);
	}

	static void deleteCacheFile(final Context context, final String site) {
		// deleteFile returns false when the file did not exist; that result is only logged.
		boolean status = context.deleteFile(site + ".bin");
		AppLog.log("deleteCacheFile " + site + " " + status);
	}

	/**
	 * Returns "" if the package cannot be found.
	 */
	static String getAppVersion(final Context context) {
		final PackageManager manager = context.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(context.getApplicationContext().getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
			return "";
		}
		return info.versionName;
	}

	/**
	 * Returns null, not an empty array, when the preference is unset or empty. Otherwise it
	 * returns one entry per line: "foo\nbar" gives ["foo","bar"], and split drops a trailing empty
	 * line.
	 */
	static String[] getProductMatchList(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String matchList = prefs.getString(context.getString(R.string.productMatchListKey), "");
		String[] list = null;
		if (matchList.length() > 0) {
			list = matchList.split("\n");
		}
		return list;
	}

	static void startWootService(final Context context, final WootService.NotifyMode mode, final int siteFlags) {
		final Intent serviceIntent = new Intent(context, WootService.class);
		// The mode is sent as its ordinal, so its meaning depends on the declaration order of
		// NotifyMode.
		serviceIntent.putExtra(context.getString(R.string.notifyModeKey), mode.ordinal());
		serviceIntent.putExtra(context.getString(R.string.serviceFlagsKey), siteFlags);
		context.startService(serviceIntent);
	}

	static void cancelNotifications(final Context context) {
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	/**
	 * Deletes every file below the directory and descends into subdirectories. The directories
	 * themselves are left in place.
	 */
	static void deleteRecursively(final File fileOrDirectory) {
		for (File child : fileOrDirectory.listFiles()) {
			if (child == null) {
				continue;
			}
			if (child.isDirectory()) {
				deleteRecursively(child);
			}
			else if (!child.delete()) {
				AppLog.log("could not delete file " + child);
			}
		}
	}

	/**
	 * The "mailto:" URI has no address, so the user chooses the recipient. The body is the title
	 * and the getUrl value, then the boilerplate text, separated by blank lines.
	 */
	static void sendProductEmail(final Context context, final Monster monster) {
		final String mailURI = "mailto:";
		final String subject = context.getString(R.string.sendProductSubject);
		final String price = monster.getUrl();
		final String body = monster.getTitle() + "\n\n" + price + "\n\n" + context.getString(R.string.sendProductBody);
		final Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse(mailURI));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		// Nothing is started when no app can handle the intent, which avoids
		// ActivityNotFoundException.
		if (intent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(intent);
		}
	}

	static void sendFeedbackEmail(final Context context) {
		final String mailURI = "mailto:";
		final String supportMail = context.getString(R.string.emailSupport);
		final String subject = context.getString(R.string.app_name) + " " + getAppVersion(context) + " Feedback";
		final Intent intent = new Intent(Intent.ACTION_SENDTO);
		// FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context. The subject reads as
		// the app name, version and "Feedback".
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse(mailURI));
		String[] recipients = new String[]{supportMail};
		intent.putExtra(Intent.EXTRA_EMAIL, recipients);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (intent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(intent);
		}
	}

	/**
	 * Tries the market: URI first. If no app handles it, it opens the same details page over https
	 * instead.
	 */
	static void openPlayStore(final Context context) {
		try {
			Intent intent = storeIntent(context, "market://details");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException ex) {
			Intent intent = storeIntent(context, "https://play.google.com/store/apps/details");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * Create an intent that opens the google play store at our application.
	 * @param context Context
	 * @return non-null Intent
	 */
	private static Intent storeIntent(final Context context, final String baseUrl) {
		final String url = String.format("%s?id=%s", baseUrl, context.getPackageName());
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		return intent;
	}

	static void showProgress(final Context context, final boolean show) {
		showProgress(context, show, null);
	}

	/**
	 * Shows an indeterminate, cancelable dialog; the public overload passes a null cancel
	 * listener. Hiding when no dialog is tracked does nothing.
	 */
	private static void showProgress(final Context context, final boolean show, final DialogInterface.OnCancelListener cancelListener) {
		if (show) {
			progressDialog = ProgressDialog.show(context, "", context.getString(R.string.pleaseWait), true, true);
			progressDialog.setOnCancelListener(cancelListener);
		} else {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	static void setBusy(final boolean busy) {
		WootUtils.busy = busy;
	}

	static boolean isBusy() {
		return busy;
	}

	/**
	 * The result is indexed in the same order as getSiteData. Each site's key is its base name
	 * plus the suffix string, and a site with no stored value counts as enabled.
	 */
	static boolean[] getSiteEnabled(final Context context) {
		final WootSiteData[] sites = WootSiteData.getSiteData(context);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final boolean selected[] = new boolean[sites.length];
		for (int i = 0; i < selected.length; i++) {
			final String enable = sites[i].getBaseName() + context.getString(R.string.siteEnableKeySuffix);
			final boolean isEnabled = prefs.getBoolean(enable, true);
			selected[i] = isEnabled;
		}
		return selected;
	}

	/**
	 * UTF-8 bytes are deflated at BEST_SPEED in 1024-byte chunks until the deflater reports
	 * finished. The output stream starts sized to the input length.
	 */
	static byte[] compress(final String string) {
		byte[] input = new byte[0];
		try {
			input = string.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		final Deflater deflater = new Deflater(Deflater.BEST_SPEED);
		deflater.setInput(input);
		deflater.finish();
		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream(input.length);
		final byte[] buffer = new byte[1024];
		while (!deflater.finished()) {
			int count = deflater.deflate(buffer);
			outputStream.write(buffer, 0, count);
		}
		try {
			outputStream.close();
		}
		catch (IOException ex) {
			AppLog.log("compressString Exception: failed to close");
		}
		return outputStream.toByteArray();
	}

	/**
	 * Only array-backed buffers are handled; a null or direct buffer gives null. The bytes from
	 * position to limit are inflated, and the buffer's position is left as it was.
	 */
	static String decompress(final ByteBuffer byteBuffer) {
		if (byteBuffer != null && byteBuffer.hasArray()) {
			return decompress(byteBuffer.array(), byteBuffer.position(), byteBuffer.limit() - byteBuffer.position());
		}
		return null;
	}

	private static String decompress(final byte[] input, final int offset, final int len) {
		String output;
		if (input == null) {
			return null;
		}
		final Inflater decompressor = new Inflater();
		decompressor.setInput(input, offset, len);
		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream(input.length);
		final byte[] buffer = new byte[1024];
		// On corrupt or truncated data the loop stops and returns whatever was inflated so far.
		while (!decompressor.finished()) {
			int count;
			try {
				count = decompressor.inflate(buffer);
			}
			catch (DataFormatException ex) {
				AppLog.log("decompressString DataFormatException " + ex);
				break;
			}
			// A zero count while the inflater needs more input or a dictionary means the data
			// ended before the stream did. Without this break the loop would never finish.
			if (count == 0 && (decompressor.needsInput() || decompressor.needsDictionary())) {
				break;
			}
			outputStream.write(buffer, 0, count);
		}
		try {
			outputStream.close();
		}
		catch (IOException ex) {
			AppLog.log("decompressString IOException " + ex);
		}
		byte[] decompressedData = outputStream.toByteArray();
		// Decoded with the platform default charset, which on Android is UTF-8, the same encoding
		// compress uses.
		output = new String(decompressedData);
		return output;
	}

	/**
	 * SiteIndex.search maps each site to matching tags. Each site's cached Scene is read, and each
	 * tag is resolved with findOfferMatch. The result is null, never an empty list, when the
	 * search returns null or nothing resolves.
	 */
	static ArrayList<MonsterValidator> findMonsters(final Context context, final String text) {
		HashMap<String, ArrayList<String>> siteTags = SiteIndex.search(context, text);
		ArrayList<MonsterValidator> matchedOffers = null;
		if (siteTags != null) {
			ArrayList<MonsterValidator> offers = new ArrayList<>();
			for (String site : siteTags.keySet()) {
				Scene scene = WootUtils.readSite(context, site);
				if (scene == null) {
					continue;
				}
				for (String tag : siteTags.get(site)) {
					MonsterValidator descLabel = FeedParser.findOfferMatch(scene, tag);
					if (descLabel != null) {
						offers.add(descLabel);
					}
				}
			}
			if (offers.size() != 0) {
				matchedOffers = offers;
			}
		}
		return matchedOffers;
	}

	/**
	 * The offers of the enabled sites' cached Scenes in site order, each site followed by its ".plus"
	 * feed. A site without cached data adds nothing.
	 */
	static ArrayList<MonsterValidator> readOffers(final Context context) {
		final ArrayList<MonsterValidator> offers = new ArrayList<>();
		final WootSiteData[] sites = WootSiteData.getSiteData(context);
		// Indexed in parallel with sites, since both come from getSiteData.
		final boolean[] enabled = getSiteEnabled(context);
		for (int i = 0; i < sites.length; i++) {
			if (enabled[i]) {
				addOffers(context, offers, sites[i].site);
				if (sites[i].plusurl != null) {
					addOffers(context, offers, sites[i].site + ".plus");
				}
			}
		}
		return offers;
	}

	/**
	 * Adds one MonsterValidator per offer of every event, labelled with the site name as passed,
	 * including any ".plus" suffix.
	 */
	private static void addOffers(final Context context, final ArrayList<MonsterValidator> offers, final String site) {
		final Scene scene = readSite(context, site);
		if (scene != null) {
			for (int i = 0; i < scene.getEventsLength(); i++) {
				final ProductTable event = scene.getEvents(i);
				for (int j = 0; j < event.offersLength(); j++) {
					offers.add(new MonsterValidator(site, event, event.offers(j)));
				}
			}
		}
	}

	static void setSubtitle(final AppCompatActivity activity, final CharSequence sub) {
		if (activity != null) {
			ActionBar actionBar = activity.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setSubtitle(sub);
			}
		}
	}

	/**
	 * Splits on single spaces, so empty pieces from runs of spaces are kept and the spacing
	 * survives: "a  b" becomes "A  B". split drops trailing empty pieces, so "a " becomes "A".
	 */
	static String capitalizeWords(final String text) {
		final ArrayList<String> words = new ArrayList<>();
		final String arr[] = text.split(" ");
		for (String word : arr) {
			words.add(word.isEmpty() ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1));
		}
		return TextUtils.join(" ", words);
	}

	/**
	 * Schedule the daily alarm for 12:05am in the configured time zone, unless one is already pending.
	 * @param context Context
	 */
	static void scheduleDailyAlarm(final Context context) {
		final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		final Intent intent = new Intent(context.getString(R.string.wootServiceAlarmIntent));
		// With FLAG_NO_CREATE, getBroadcast returns null unless a matching PendingIntent already
		// exists, so an existing alarm is left alone.
		boolean alarmUp = (PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE) != null);
		if (!alarmUp) {
			AppLog.log("Creating daily alarm");
			final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			final TimeZone tz = TimeZone.getTimeZone(context.getString(R.string.wootTimeZone));
			final GregorianCalendar cal = new GregorianCalendar(tz);
			// The calendar is set to today at 00:05:00.000 in the configured zone, then moved
			// forward one day. At 15:00 on day D, or even at 00:02, the alarm lands on D+1 at
			// 00:05.
			cal.set(GregorianCalendar.HOUR_OF_DAY, 0); // midnight
			cal.set(GregorianCalendar.MINUTE, 5);
			cal.set(GregorianCalendar.SECOND, 0);
			cal.set(GregorianCalendar.MILLISECOND, 0);
			cal.add(GregorianCalendar.DAY_OF_YEAR, 1); // next day
			alarmMgr.cancel(pendingIntent);
			// RTC does not wake the device; the alarm is delivered the next time the device is
			// awake after that time.
			alarmMgr.set(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);
		}
	}

	static Spanned toSpanned(final String html) {
		Spanned spanned;
		// From API 24 on, the overload that takes flags is used, with legacy mode; older releases
		// use the single-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		}
		else {
			//noinspection deprecation
			spanned = Html.fromHtml(html);
		}
		return spanned;
	}

	/**
	 * Both spans cover the whole text and are inclusive at each end, so text inserted at either
	 * edge picks them up too.
	 */
	static SpannableString applyFont(final Context context, final CharSequence sequence) {
		final SpannableString ss = new SpannableString(sequence);
		final TypefaceSpan2 typefaceSpan = new TypefaceSpan2(context, "Woot-HighlanderStd-Bold.otf");
		ss.setSpan(typefaceSpan, 0, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		StyleSpan styleSpan = new StyleSpan(Typeface.NORMAL);
		ss.setSpan(styleSpan, 0, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		return ss;
	}

	static float dpToPx(float dp) {
		// densityDpi divided by 160 gives pixels per dp. For example, at 480 dpi, 96dp becomes 96
		// × 3 = 288. The result is rounded but returned as a float.
		return Math.round(dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
	}

	private static float heightScale(final Weapon weapon) {
		// Scales so the photo's height becomes 96dp on screen. A height of zero makes the scale
		// infinite.
		float screenHeight = dpToPx(96f);
		float photoHeight = weapon.getHeight();
		return screenHeight / photoHeight;
	}

	/**
	 * For example, at 320 dpi the target is 192px. A 400×300 photo gives a scale of 0.64 and a
	 * 256×192 resize, and centerInside keeps the image within those bounds.
	 */
	static com.squareup.picasso.RequestCreator resizeToWeapon(final com.squareup.picasso.RequestCreator p, final Weapon weapon) {
		float scale = heightScale(weapon);
		// Both sides use the same factor, so the width-to-height ratio is kept.
		final int width = Math.round(weapon.getWidth() * scale);
		final int height = Math.round(weapon.getHeight() * scale);
		return p.resize(width, height).centerInside();
	}
}
