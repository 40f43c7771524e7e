/*
 * Keeps per-key timing records in a static map. createPointTime starts a clock with a fixed number
 * of slots, point() fills the next slot with the elapsed milliseconds, and updatePointTime
 * replaces a record with a fresh one of the same size. PointTimeExt keeps the time each app's
 * download began, by appid.
 */
package io.dcloud.common.util;

import android.content.Context;

import io.dcloud.appstream.StreamAppUtil;

import java.util.HashMap;

/** timing records of stream-app starts, for the statistics */
public class TestUtil {
	public static final String STREAM_APP_POINT = "stream_app_point";
	public static final String START_STREAM_APP_RETRY = "start_stream_app_retry";

	public static class PointTime {
		private static final HashMap<String, PointTime> sPointTimes = new HashMap<String, PointTime>();
		/**
		 * Taken when the record is built, so elapsed times are measured from createPointTime.
		 */
		private long mStart = System.currentTimeMillis();
		private final long[] mPoints;
		private int mNext = 0;

		private PointTime(int count) {
			mPoints = new long[count];
		}

		public static synchronized PointTime createPointTime(String key, int count) {
			PointTime pt = new PointTime(count);
			sPointTimes.put(key, pt);
			return pt;
		}

		public static synchronized PointTime getPointTime(String key) {
			return sPointTimes.get(key);
		}

		public static synchronized boolean hasPointTime(String key) {
			return sPointTimes.containsKey(key);
		}

		/** starts the record of key again */
		public static synchronized void updatePointTime(String key) {
			// The key must already have a record; its slot count is read from the old record, so a
			// missing key throws NullPointerException.
			createPointTime(key, sPointTimes.get(key).mPoints.length);
		}

		/** records the time since the start at the next point */
		public void point() {
			point(mNext);
		}

		public void point(int i) {
			// An index at or beyond the slot count is ignored and mNext is unchanged. With 3
			// slots, point(1) stores and sets mNext to 2, while point(5) does nothing.
			if (i < mPoints.length) {
				mPoints[i] = System.currentTimeMillis() - mStart;
				mNext = i + 1;
			}
		}

		/** a record is committed once it has been taken */
		public static boolean checkCommitEnv(Context context, String appid, String key) {
			// Only checks that the key has a record; context and appid are not read.
			return hasPointTime(key);
		}

		public static boolean hasStreamAppStatus(Context context, String appid, String status) {
			// True only for status "installed" when the app's manifest is present.
			return "installed".equals(status) && StreamAppUtil.checkAppisInstalledByID(appid);
		}
	}

	/** the time each app's download began */
	public static class PointTimeExt {
		private static final HashMap<String, Long> sPoints = new HashMap<String, Long>();

		public static synchronized void point(String appid) {
			sPoints.put(appid, System.currentTimeMillis());
		}

		public static synchronized void del(String appid) {
			sPoints.remove(appid);
		}
	}
}
