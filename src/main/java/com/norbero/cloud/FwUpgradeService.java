/*
 * Runs firmware upgrades for devices in the background, with one worker thread per start request,
 * each keyed by a device uid. onStartCommand checks the intent extras, registers the worker in two
 * parallel static lists and starts it. isUpgrading and stop look workers up by uid in those lists,
 * and cleanExit removes them. Each worker downloads the image into the external cache, sends a
 * preupload request to the device's IP, posts the image as multipart form data with Basic
 * authentication, then shows a timed install progress. One notification per start id shows
 * progress and the final outcome.
 */
package com.norbero.cloud;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class FwUpgradeService extends Service {

	private static final String TAG = FwUpgradeService.class.getName();
	/**
	 * Built once in onCreate from the app name, version name and SDK level, and sent as User-Agent
	 * on every request.
	 */
	private static String userAgent;
	/**
	 * Parallel lists: the uid at index i belongs to the worker at index i. Entries are added and
	 * removed only under the FwUpgradeService.class lock, which the static synchronized methods
	 * also hold.
	 */
	private static ArrayList<String> workersUid;
	private static ArrayList<Worker> workers;
	public static final String EXTRA_UID = "com.norbero.cloud.UID";
	public static final String EXTRA_NAME = "com.norbero.cloud.DEV_NAME";
	public static final String EXTRA_URI = "com.norbero.cloud.URI";
	public static final String EXTRA_IP = "com.norbero.cloud.DEV_IP";
	public static final String EXTRA_USERNAME = "com.norbero.cloud.DEV_USERNAME";
	public static final String EXTRA_PASSWORD = "com.norbero.cloud.DEV_PASSWORD";
	
	/**
	 * Returns false until onCreate has created the lists.
	 */
	public static synchronized boolean isUpgrading(String uid) {
		return workersUid != null ? workersUid.contains(uid) : false;
	}
	
	
	/**
	 * Only sets the worker's flag, which the worker checks during the download, while reading the
	 * preupload reply and after the one-second pause, ending with status -3. If two workers share
	 * one uid, indexOf reaches the first one registered.
	 */
	public static synchronized void stop(String uid) {
		if (workersUid != null && workersUid.contains(uid)) {
			int index = workersUid.indexOf(uid);
			workers.get(index).stopThread();
		}
	}
	
	
	/**
	 * Carries one upgrade's parameters and runs it on its own thread. The notification fields are
	 * set at the start of run, before any updateNotification call.
	 */
	private class Worker extends Thread {
		private String uid;
		private String devName;
		private String uri;
		private String ip;
		private String username;
		private String password;
		/**
		 * The start id from onStartCommand, used both as the notification id and as the id passed
		 * to stopSelf.
		 */
		private int startId;
		/**
		 * Set by stopThread from another thread and polled by run.
		 */
		private boolean stopped;
		private NotificationManager notificationManager;
		private NotificationCompat.Builder notificationBuilder;
		
		public Worker(String uid, String devName, int startId, String uri, String ip, String username, String password) {
			this.uid = uid;
			this.devName = devName;
			this.startId = startId;
			this.uri = uri;
			this.ip = ip;
			this.username = username;
			this.password = password;
			stopped = false;
		}
		
		
		public void stopThread() {
			stopped = true;
		}
		
		
		/**
		 * Non-negative progress shows preStr and a percentage bar, e.g. 25 gives "preStr 25%".
		 * Negative values are end states with the bar removed: -1 success, -2 storage full, -3
		 * stopped, any other value failure. Every variant replaces the notification for startId
		 * and is auto-cancelled when tapped.
		 */
		private void updateNotification(int progress, String preStr) {
			Notification notification;
			
			if (progress >= 0) {
				notificationBuilder
						.setContentText(preStr + " " + progress + "%")
						.setProgress(100, progress, false);
				notification = notificationBuilder.build();
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
			} else if (progress == -1) {
				notificationBuilder
						.setContentText(getString(R.string.upgrade_fw_success))
						.setProgress(0, 0, false);
				notification = notificationBuilder.build();
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
			} else if (progress == -2) {
				notificationBuilder
						.setContentText(getString(R.string.upgrade_fw_sd_full))
						.setProgress(0, 0, false);
				notification = notificationBuilder.build();
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
			} else if (progress == -3) {
				notificationBuilder
						.setContentText(getString(R.string.upgrade_fw_stop))
						.setProgress(0, 0, false);
				notification = notificationBuilder.build();
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
			} else {
				notificationBuilder
						.setContentText(getString(R.string.upgrade_fw_fail))
						.setProgress(0, 0, false);
				notification = notificationBuilder.build();
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
			}
			
			notificationManager.notify(startId, notification);
		}
		
		
		/**
		 * Steps run in order, and every failure path ends through cleanExit and returns: download,
		 * preupload, a one-second pause, upload, then 101 timed install steps.
		 */
		@Override
		public void run() {
			Bitmap largeIcon;
			largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud);
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// A broadcast PendingIntent wrapping an empty Intent serves as the content intent.
			PendingIntent nullIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(),
					PendingIntent.FLAG_UPDATE_CURRENT);
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
					.setContentTitle(devName + " - " + getString(R.string.upgrade_fw_notification_title))
					.setContentText(getString(R.string.upgrade_fw_download))
					.setSmallIcon(R.drawable.notify_norbero)
					.setLargeIcon(largeIcon)
					.setContentIntent(nullIntent)
					.setProgress(100, 0, true);
			Notification notification = notificationBuilder.build();
			notificationManager.notify(startId, notification);
			
			// downloads the file
			File cacheDir = getExternalCacheDir();
			// Takes the text after the last '/', e.g. ".../fw/cam.img" gives "cam.img". A uri
			// without '/' is used whole, since lastIndexOf returns -1.
			String fileName = uri.substring(uri.lastIndexOf('/') + 1, uri.length());
			// One lock shared by all workers, so only one at a time cleans the cache and
			// downloads.
			synchronized (Worker.class) {
				try {
					// deleting old fw file
					for (File file : cacheDir.listFiles()) {
						if (file.isFile()
								&& file.getName().endsWith(".img")) {
							if (!file.getName().equals(fileName))
								file.delete();
						}
					}
					
					// opening connection
					URL url = new URL(uri);
					URLConnection connection = url.openConnection();
					connection.setRequestProperty("User-Agent", userAgent);
					connection.setRequestProperty("Connection", "keep-alive");
					connection.connect();
					// this will be useful so that you can show a typical 0-100% progress bar
					long fileLength = connection.getContentLength();
					
					// checking if file is already downloaded
					File fw = new File(cacheDir.getAbsolutePath() + "/" + fileName);
					// getContentLength returns -1 when the server sends no length. Then this never
					// matches, the space check passes and the download runs without progress
					// updates.
					if (fw.isFile() && (fw.length() == fileLength)) {
						Log.i(TAG + " " + Integer.toString(startId), "Fw already downloaded!");
					} else {
						// checking space availability
						StatFs stat = new StatFs(getExternalCacheDir().getPath());
						long bytesAvailable = 0;
						// Before API 18 only int getters exist. Casting before multiplying avoids
						// int overflow, e.g. 4096-byte blocks times 1,000,000 blocks is
						// 4,096,000,000.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
							bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
						else
							bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();

						if (bytesAvailable < fileLength) {
							Log.e(TAG + " " + Integer.toString(startId),
									"Not enough space on phone. BytesAvailable: " + Long.toString(bytesAvailable)
									+ " FileLen: " + Long.toString(fileLength));
							cleanExit(-2);
							return;
						}
						
						// download the file
						InputStream input = new BufferedInputStream(connection.getInputStream());
						OutputStream output = new FileOutputStream(
								cacheDir.getAbsolutePath() + "/" + fileName);
						
						byte data[] = new byte[4096];
						long total = 0;
						int count;
						while ((count = input.read(data)) != -1) {
							// Progress example: 2048 of 8192 bytes gives 2048*100/8192 = 25. total
							// is long, so the product does not overflow.
							total += count;
							// publishing the progress.... (none while the length is unknown)
							if (fileLength > 0)
								updateNotification((int)(total * 100 / fileLength), getString(R.string.upgrade_fw_download));
							output.write(data, 0, count);
							output.flush();
							
							// A stop breaks out after the current chunk is written. The shorter
							// partial file no longer matches the server length, so a later run
							// downloads it again.
							if (stopped)
								break;
						}
						output.flush();
						output.close();
						input.close();
					}

				} catch (IOException e) {
					e.printStackTrace();
					cleanExit(-255);
					return;
				}
			}
			
			// Checked after the lock is released, so a stopped download ends with -3 instead of
			// going on to the device.
			if (stopped) {
				cleanExit(-3);
				return;
			}
			// sending files to camera
			// stopping upload service
			notificationBuilder
					.setContentText(getString(R.string.upgrade_fw_stop_service))
					.setProgress(100, 0, true);
			notification = notificationBuilder.build();
			notificationManager.notify(startId, notification);

			try {
				// GET to the device's preupload action. The millisecond timestamp makes each URL
				// distinct.
				URL url = new URL("http://" + ip + "/cgi-bin/file_upload.cgi?action=preupload&timeStamp=" + System.currentTimeMillis());
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				String authString = username + ":" + password;
				// NO_WRAP keeps line breaks out of the Base64 text placed in the header.
				String authStringEnc = "Basic " + new String(Base64.encode(authString.getBytes(), Base64.NO_WRAP));
				connection.setRequestProperty("Authorization", authStringEnc);
				connection.setRequestProperty("User-Agent", userAgent);
				
				int responseCode = connection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					// reading the response
					InputStream input = new BufferedInputStream(connection.getInputStream());
					byte data[] = new byte[1024];
					int count;
					// The body is read and discarded. Only the 200 status and the stop flag matter
					// here.
					while ((count = input.read(data)) != -1) {
						if (stopped)
							break;
					}
					input.close();
					connection.disconnect();
					if (stopped) {
						cleanExit(-3);
						return;
					}
				} else {
					Log.e(TAG + " " + Integer.toString(startId), "Wrong response code " + Integer.toString(responseCode));
					cleanExit(-255);
					return;
				}

			} catch (IOException e) {
				e.printStackTrace();
				cleanExit(-255);
				return;
			}
			
			try {
				// Pause between preupload and upload. An interrupt only shortens it.
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
			if (stopped) {
				cleanExit(-3);
				return;
			}

			// uploading fw file
			notificationBuilder
					.setContentText(getString(R.string.upgrade_fw_upload))
					.setProgress(100, 0, true);
			notification = notificationBuilder.build();
			notificationManager.notify(startId, notification);

			try {
				// Reads the file that the download step left in the cache, whether fresh or
				// reused.
				FileInputStream fis = new FileInputStream(cacheDir.getAbsolutePath() + "/" + fileName);
				long totalSize = new File(cacheDir.getAbsolutePath() + "/" + fileName).length();

				String boundary = "---------------------------" + System.currentTimeMillis();

				URL url = new URL("http://" + ip + "/cgi-bin/file_upload.cgi");
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();

				String authString = username + ":" + password;
				String authStringEnc = "Basic " + new String(Base64.encode(authString.getBytes(), Base64.NO_WRAP));
				connection.setUseCaches(false);
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setRequestMethod("POST");

				connection.setRequestProperty("Authorization", authStringEnc);
				connection.setRequestProperty("User-Agent", userAgent);
				connection.setRequestProperty("Connection", "keep-alive");

				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				String twoHyphens = "--";
				String lineEnd = "\r\n";
				String fourHyphens = "----";
				// The template holds the same text the writes below send, minus the boundary. The
				// boundary appears three times (two part separators and the closing delimiter), so
				// 3*boundary.length() is added back. The trailing lineEnd+fourHyphens+lineEnd
				// stands for "\r\n--"+boundary+"--\r\n".
				String contentDisposition = twoHyphens + lineEnd
						+ "Content-Disposition: form-data; name=\"actions\"" + lineEnd;
				contentDisposition += lineEnd + "Upgrade" + lineEnd;
				contentDisposition += twoHyphens + lineEnd;
				contentDisposition += "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName
						+ "\"" + lineEnd;
				contentDisposition += "Content-Type: application/octet-stream" + lineEnd;
				contentDisposition += lineEnd;
				contentDisposition += lineEnd + fourHyphens + lineEnd;
				long headerLength = (long) contentDisposition.length() + 3 * (boundary.length());
				// Header length plus file size, e.g. a 300-character header and a 1000-byte file
				// give 1300.
				long contentLength = headerLength + totalSize;
				connection.setRequestProperty("Content-Length", contentLength + "");
				OutputStream output = new BufferedOutputStream(connection.getOutputStream());
				output.write((twoHyphens + boundary + lineEnd).getBytes());
				output.write("Content-Disposition: form-data; name=\"actions\"\r\n\r\n".getBytes());
				output.write("Upgrade\r\n".getBytes());
				output.flush();
				output.write((twoHyphens + boundary + lineEnd).getBytes());
				output.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName
						+ "\"" + lineEnd).getBytes());
				output.write("Content-Type: application/octet-stream\r\n\r\n".getBytes());
				output.flush();
				byte[] buffer = new byte[4096];
				int bytesRead = 0;
				int totLen = 0;
				while ((bytesRead = fis.read(buffer)) != -1) {
					totLen += bytesRead;
					// Bytes sent over file size, e.g. 4096 of 16384 gives 25. totLen is widened to
					// long before the multiply.
					updateNotification((int)((long) totLen * 100 / totalSize), getString(R.string.upgrade_fw_upload));
					output.write(buffer, 0, bytesRead);
					output.flush();
				}
				fis.close();
				// The closing delimiter ends the multipart body.
				output.write((lineEnd + twoHyphens + boundary + twoHyphens + lineEnd).getBytes());
				output.flush();
				output.close();

				// installing fw
				notificationBuilder
						.setContentText(getString(R.string.upgrade_fw_install))
						.setProgress(100, 0, true);
				notification = notificationBuilder.build();
				notificationManager.notify(startId, notification);

				// getResponseCode waits for the device's reply, so the install message stays up
				// while the device handles the upload.
				int responseCode = connection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					// reading the response
					InputStream input = new BufferedInputStream(connection.getInputStream());
					byte data[] = new byte[1024];
					int count;
					// Drains the reply before disconnecting. Its content is not used.
					while ((count = input.read(data)) != -1) {}
					input.close();
					connection.disconnect();
				} else {
					Log.e(TAG + " " + Integer.toString(startId), "Wrong response code " + Integer.toString(responseCode));
					cleanExit(-255);
					return;
				}

			} catch (IOException e) {
				e.printStackTrace();
				cleanExit(-255);
				return;
			}

			// installation fake progress
			for (int progress = 0; progress <= 100; progress++) {
				try {
					Thread.sleep(2800);
				} catch (InterruptedException e) {}
				updateNotification(progress, getString(R.string.upgrade_fw_install));
			}
			cleanExit(-1);
		}
		
		
		/**
		 * Shows the final status and asks the service to stop for this start id, which Android
		 * honours only if no later start has arrived. It then unregisters the worker, so
		 * isUpgrading turns false for its uid.
		 */
		private void cleanExit(int status) {
			updateNotification(status, null);
			stopSelf(startId);
			synchronized (FwUpgradeService.class) {
				if (workersUid != null && workers != null) {
					workers.remove(this);
					workersUid.remove(uid);
				}
			}
		}
		
	};
	
	
	@Override
	public void onCreate() {
		// Created fresh for each service instance. The static accessors see them as soon as this
		// runs.
		workersUid = new ArrayList<>();
		workers = new ArrayList<>();
		// Fallback version if the package lookup fails.
		String version = "0.00";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		
		userAgent = getString(R.string.app_name);
		userAgent += "/" + version + " Android/" + Build.VERSION.SDK_INT;
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean abort = false;
		String uid = intent.getStringExtra(EXTRA_UID);
		String name = intent.getStringExtra(EXTRA_NAME);
		String uri = intent.getStringExtra(EXTRA_URI);
		String ip = intent.getStringExtra(EXTRA_IP);
		String username = intent.getStringExtra(EXTRA_USERNAME);
		String password = intent.getStringExtra(EXTRA_PASSWORD);
		if (uid == null || name == null || uri == null || ip == null
				|| username == null || password == null)
			abort = true;
		
		if (!abort) {
			Worker w = new Worker(uid, name, startId, uri, ip, username, password);
			// Registered before start, so isUpgrading is already true when this returns and
			// cleanExit always finds the entries.
			synchronized (FwUpgradeService.class) {
				workersUid.add(uid);
				workers.add(w);
			}
			w.start();
		} else {
			stopSelf(startId);
		}
		
		return START_NOT_STICKY;
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		// Used only as a started service, so binding is refused.
		return null;
	}

}
