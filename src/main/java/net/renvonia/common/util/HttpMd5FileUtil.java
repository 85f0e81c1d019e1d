/*
 * startDown runs at most one DownThread per instance. stopDown cancels it by setting a flag that
 * is checked between reads and by disconnecting the live connection, which can end a blocked read
 * with an IOException. The thread reads the checksum, compares it with the local file and then
 * downloads. A missing or unreachable checksum leads to a download rather than an abort.
 */
package net.renvonia.common.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Downloads a server file (the logo) into a local file on a background thread.
 * The MD5 served at "<url>.md5" is compared with the local file's MD5 first; when they are
 * equal the download is skipped. The file is written under a temporary name and renamed when
 * complete, so a stopped download never leaves a partial file.
 */
public class HttpMd5FileUtil {
	private static final String TAG = "HttpMd5FileUtil";
	private static final int TIMEOUT = 15 * 1000;

	private String mServerAddress;
	private String mFileUrl;
	private String mLocalPath;
	private String mLocalFile;

	private DownThread mDownThread;

	public HttpMd5FileUtil(String serverAddress, String fileUrl, String localPath, String localFile) {
		mServerAddress = serverAddress;
		mFileUrl = fileUrl;
		mLocalPath = localPath;
		mLocalFile = localFile;
	}

	public void startDown() {
		// Nothing starts when the address is null or the file URL is null or empty. The URL is
		// appended to the address as it is, so it must carry its own separator.
		if (mServerAddress == null || mFileUrl == null || mFileUrl.isEmpty()) {
			return;
		}
		// A second startDown call is ignored while the thread reference is set; after stopDown, a
		// new thread can start.
		if (mDownThread == null) {
			mDownThread = new DownThread();
			mDownThread.start();
		}
	}

	public void stopDown() {
		if (mDownThread != null) {
			mDownThread.cancel();
			mDownThread = null;
		}
	}

	private final class DownThread extends Thread {
		private volatile boolean mCancelled = false;
		private volatile HttpURLConnection mConn;

		void cancel() {
			mCancelled = true;
			HttpURLConnection conn = mConn;
			if (conn != null) {
				conn.disconnect();
			}
		}

		@Override
		public void run() {
			String url = mServerAddress + mFileUrl;
			File file = new File(mLocalFile);
			try {
				String serverMd5 = null;
				try {
					serverMd5 = readText(url + ".md5").trim().toLowerCase();
					// For checksum text of the form "hash name", only the part before the first
					// space is kept: "abc123 logo.png" gives "abc123".
					int space = serverMd5.indexOf(' ');
					if (space > 0) {
						serverMd5 = serverMd5.substring(0, space);
					}
				} catch (IOException e) {
					Log.w(TAG, "no md5 for " + url + ": " + e.getMessage());
				}
				if (mCancelled) {
					return;
				}
				// The download is skipped only when a checksum was read, the file exists and
				// fileMd5's lowercase hex matches exactly.
				if (serverMd5 != null && file.isFile() && serverMd5.equals(fileMd5(file))) {
					Log.i(TAG, "unchanged: " + mLocalFile);
					return;
				}
				new File(mLocalPath).mkdirs();
				File tmp = new File(mLocalFile + ".tmp");
				download(url, tmp);
				// A cancelled copy stops partway, so the temporary file is deleted instead of
				// being renamed over the existing file.
				if (!mCancelled) {
					tmp.renameTo(file);
					Log.i(TAG, "downloaded: " + mLocalFile);
				} else {
					tmp.delete();
				}
			} catch (IOException e) {
				Log.e(TAG, "download failed: " + url + " " + e.getMessage());
			}
		}

		private HttpURLConnection open(String url) throws IOException {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// The connection is stored before getResponseCode so that cancel can disconnect it
			// while it is still connecting or reading.
			mConn = conn;
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				throw new IOException("HTTP " + code);
			}
			return conn;
		}

		private String readText(String url) throws IOException {
			HttpURLConnection conn = open(url);
			try {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				copy(in, out);
				in.close();
				return out.toString("UTF-8");
			} finally {
				conn.disconnect();
			}
		}

		private void download(String url, File target) throws IOException {
			HttpURLConnection conn = open(url);
			try {
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(target);
				try {
					copy(in, out);
				} finally {
					out.close();
					in.close();
				}
			} finally {
				conn.disconnect();
			}
		}

		private void copy(InputStream in, OutputStream out) throws IOException {
			byte[] buffer = new byte[8192];
			int len;
			// The flag is checked before each 8 KB read, so after cancel the copy stops within one
			// buffer once the current read returns.
			while (!mCancelled && (len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		}
	}

	/** 文件的 MD5 (小写十六进制) */
	public static String fileMd5(File file) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest()) {
			// Masking with 0xFF and using %02x gives two lowercase hex digits per byte: byte -1
			// becomes "ff" and 5 becomes "05".
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}
}
