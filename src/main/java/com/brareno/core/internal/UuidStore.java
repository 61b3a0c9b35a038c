/*
 * Supplies a persistent device uuid that can be shared across installed apps. getOrCreateUuid
 * tries the local brareno.uuid first, then the same file under each installed app's files
 * directory, and only then generates a random UUID. A uuid found elsewhere, or newly generated, is
 * written back to the local file in world-readable mode. Later calls and other apps can then read
 * it without scanning again.
 */
package com.brareno.core.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.brareno.core.LogLevel;
import com.brareno.core.internal.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.UUID;

/**
 * uuid 는 아래의 순서로 만들어진다
 * ==================
 * 1. 앱 로컬 파일 brareno.uuid 에서 uuid 를 read 해본다
 * 2. 없으면 설치된 다른 앱의 files 디렉토리에서 찾아보고, 찾으면 로컬에 저장한다
 * 3. 그래도 없으면 새로 생성하고 로컬 brareno.uuid 에 저장한다
 */
final class UuidStore {
	private static final String uuidFileName = "brareno.uuid";

	private static String generateUuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Never returns null. If the write fails, the generated value is still returned but not saved,
	 * so the next call produces a different one.
	 */
	static String getOrCreateUuid(Context ctx) {
		String uuid = readUuidFromLocal(ctx);
		if (uuid == null)
			uuid = readUuidFromOtherApps(ctx);

		if (uuid == null) {
			uuid = generateUuid();

			writeUuid(ctx, uuid);

			if (PPCore.isLoggable(LogLevel.DEBUG))
				Log.d("pplus", "generate new uuid");
		}

		return uuid;
	}

	/**
	 * Reads only the first line. An empty file gives null, which callers treat the same as no uuid
	 * found.
	 */
	private static String readUuid(InputStream is) throws IOException {
		BufferedReader br = null;
		InputStreamReader isr = null;

		try {
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);

			return br.readLine();
		} catch (Exception exc) {
			Log.w("pplus", "falied to read uuid content from input stream" + exc);
			throw exc;
		} finally {
			Util.closeQuietly(br);
			Util.closeQuietly(isr);
		}
	}

	/**
	 * Errors are logged and swallowed, so a caller can't tell whether the uuid was saved.
	 */
	private static void writeUuid(Context ctx, String uuid) {
		BufferedWriter bw = null;
		OutputStreamWriter osw = null;
		FileOutputStream os = null;

		try {
			// 다른 앱이 읽을 수 있도록 world readable 로 저장한다
			os = ctx.openFileOutput(uuidFileName, Context.MODE_WORLD_READABLE);
			osw = new OutputStreamWriter(os, "utf-8");
			bw = new BufferedWriter(osw);

			bw.write(uuid);
		} catch (Exception exc) {
			Log.w("pplus", "failed to write uuid to file:" + exc);
		} finally {
			Util.closeQuietly(bw);
			Util.closeQuietly(osw);
			Util.closeQuietly(os);
		}
	}

	private static File findUuidFile(Context ctx, String uuidFileName) {
		String appPackageName = ctx.getApplicationInfo().dataDir;
		// The files path is taken relative to this app's own data directory. For example, a data
		// directory of /data/data/a.b with files at /data/data/a.b/files gives "/files", which is
		// then appended to each other app's dataDir.
		String postfix = ctx.getFilesDir().getAbsolutePath().substring(appPackageName.length());

		List<ApplicationInfo> appInfoList = ctx.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

		File f;
		// Returns the first existing file in the order the package manager lists the apps.
		for (ApplicationInfo appInfo : appInfoList) {
			String dataDir = appInfo.dataDir;

			f = new File(dataDir + postfix, uuidFileName);

			if (PPCore.isLoggable(LogLevel.DEBUG))
				Log.d("pplus", "search file in " + dataDir);

			if (f.exists()) {
				if (PPCore.isLoggable(LogLevel.DEBUG))
					Log.d("pplus", "searched file in " + dataDir);
				return f;
			}
		}

		return null;
	}

	/**
	 * A read failure is logged and gives null. A uuid that is found is copied locally, so later
	 * calls stop scanning other apps.
	 */
	private static String readUuidFromOtherApps(Context ctx) {
		FileInputStream is = null;

		File f = findUuidFile(ctx, uuidFileName);

		String uuid = null;

		if (f != null) {
			try {
				is = new FileInputStream(f);
				uuid = readUuid(is);

				if (PPCore.isLoggable(LogLevel.DEBUG))
					Log.d("pplus", "got uuid from other app " + f.getAbsolutePath());
			} catch (Throwable t) {
				Log.w("pplus", t);
			} finally {
				Util.closeQuietly(is);
			}

			if (uuid != null)
				writeUuid(ctx, uuid);
		}

		return uuid;
	}

	private static String readUuidFromLocal(Context ctx) {
		FileInputStream is = null;
		String uuid = null;

		try {
			// Listing the files first means a missing uuid file returns null without openFileInput
			// throwing.
			String[] files = ctx.fileList();
			if (files == null)
				return null;

			String targetFile = null;
			for (String file : files) {
				if (file.equals(uuidFileName)) {
					targetFile = file;
					break;
				}
			}

			if (targetFile != null) {
				is = ctx.openFileInput(uuidFileName);
				uuid = readUuid(is);

				if (PPCore.isLoggable(LogLevel.DEBUG))
					Log.d("pplus", "got uuid from app local");
			}
		} catch (Throwable t) {
			Log.w("pplus", t);
		} finally {
			Util.closeQuietly(is);
		}

		return uuid;
	}

	/**
	 * Removes only the local copy; copies kept under other apps' directories stay.
	 */
	private static void deleteUuid(Context ctx) {
		ctx.deleteFile(uuidFileName);
	}
}
