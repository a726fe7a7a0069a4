/*
 * Downloads an APK in the background and shows progress in a status-bar notification. It also
 * cancels or restarts the download as connectivity changes. onStartCommand copies the intent
 * extras into fields and calls doDownLoad. doDownLoad prepares the notification and runs
 * SmartFileDownloader on a worker thread; progress callbacks update the notification, and
 * completion or failure is posted to updateHandler on the main thread. The handler verifies the
 * MD5, launches the installer and stops the service. The isUpdateIng flag keeps a second download
 * from starting while one runs.
 */
package com.taltevia.gui.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.global.GlobalData;
import com.taltevia.gui.utils.Logcat;

import java.io.File;

/**
 * 下载更新apk的service, 网络断开时取消下载, 网络恢复时重新下载
 */
public class UpdateService extends Service {
	private final String TAG = UpdateService.class.getSimpleName();
	private static final int DOWNLOAD_COMPLETE = 0;
	private static final int DOWNLOAD_FAIL = 1;

	private String title;
	private String filename;
	private String url;
	private String md5;
	private int icon;

	private SmartFileDownloader smart;

	private File updateDir = null;
	private File updateFile = null;

	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;

	private Intent updateIntent = null;
	private Intent serviceIntent = null;
	private PendingIntent updatePendingIntent = null;
	private boolean isUpdateIng = false;

	private int totalSize = 0;
	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.setPriority(1000);
		// Any connectivity broadcast received while the service lives reaches
		// NetWorkStateReceiver.
		registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		// Pairs with the registerReceiver call in onCreate; the service is started, never bound.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Accessors are synchronized because the flag is touched by the handler, the receiver and
	 * doDownLoad.
	 */
	public synchronized boolean isUpdateIng() {
		return isUpdateIng;
	}

	public synchronized void setUpdateIng(boolean isUpdateIng) {
		this.isUpdateIng = isUpdateIng;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// restarted by the system after its process ended: the intent with the download is gone
		if (intent == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// Each start command replaces these fields, which the worker thread and the handler read
		// later.
		title = intent.getStringExtra("title");
		filename = intent.getStringExtra("filename");
		url = intent.getStringExtra("url");
		md5 = intent.getStringExtra("md5");
		// 0 means no icon was passed, and doDownLoad then falls back to icon_notification.
		icon = intent.getIntExtra("icon", 0);

		try {
			updateDir = new File(GlobalData.FILE_PATH);
		} catch (Exception e) {
			e.printStackTrace();
			return -1000;
		}
		doDownLoad();

		// The default return lets the system restart the service, which then arrives with the null
		// intent handled above.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 处理下载结果
	 */
	private Handler updateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_COMPLETE:
				// With no md5 extra the file counts as verified. A mismatch deletes the file, so
				// the next updateNow call downloads it again instead of installing it.
				if (!isDownloadVerified()) {
					if (updateFile != null && updateFile.exists()) {
						updateFile.delete();
					}
					// 停止服务
					stopService(serviceIntent);
					break;
				}
				// 点击安装PendingIntent
				Uri uri = Uri.fromFile(updateFile);
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setDataAndType(uri,
						"application/vnd.android.package-archive");

				updatePendingIntent = PendingIntent.getActivity(
						UpdateService.this, 0, installIntent, 0);

				updateNotification.defaults = Notification.DEFAULT_SOUND;
				updateNotification.flags = Notification.FLAG_AUTO_CANCEL;

				updateNotification.setLatestEventInfo(UpdateService.this, title,
						getResources().getString(R.string.downloadcomplete),
						updatePendingIntent);

				// The id DOWNLOAD_COMPLETE is 0, the same id the progress notification uses, so
				// this replaces it.
				updateNotificationManager.notify(DOWNLOAD_COMPLETE,
						updateNotification);

				// 安装 apk 文件
				installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				UpdateService.this.startActivity(installIntent);

				// 停止服务
				stopService(serviceIntent);

				break;
			case DOWNLOAD_FAIL:
				// 停止服务
				stopService(serviceIntent);

				break;
			default:
				// 停止服务
				stopService(serviceIntent);
				break;
			}
			// Cleared after every outcome, so doDownLoad can start again.
			setUpdateIng(false);
		}
	};

	private void doDownLoad() {
		// Repeated calls, such as from each connectivity-available broadcast, only show a toast
		// while a download runs.
		if (isUpdateIng()) {
			Toast.makeText(this, "正在下载中...", Toast.LENGTH_SHORT).show();
			return;
		}
		Logcat.i(TAG, "=====> The UpdateService start!");
		setUpdateIng(true);
		try {
			if (!updateDir.isDirectory()) {
				updateDir.mkdirs();
			}

			// Written into GlobalData.FILE_PATH under the same name that UpdateManager checks.
			updateFile = new File(updateDir.getPath(), filename);

			updateNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			updateNotification = new Notification();

			// 关闭服务
			serviceIntent = new Intent(this, UpdateService.class);

			// 设置下载过程中，点击通知栏，回到主界面
			updateIntent = new Intent(this, MainActivity.class);
			updatePendingIntent = PendingIntent.getActivity(this, 0,
					updateIntent, 0);

			// 设置通知栏显示内容
			if (icon == 0) {
				updateNotification.icon = R.drawable.icon_notification;
			} else {
				updateNotification.icon = icon;
			}
			updateNotification.tickerText = getResources().getString(
					R.string.downloading);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Network I/O runs off the main thread, and results return through updateHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (updateFile != null) {
					try {
						// 设置开始更新条件
						updateNotification
								.setLatestEventInfo(
										UpdateService.this,
										getResources().getString(
												R.string.downloading), "0%",
										updatePendingIntent);
						updateNotificationManager.notify(0, updateNotification);

						smart = new SmartFileDownloader(url,
								updateFile.getAbsolutePath(), 1);
						// Read before the download starts; the progress arithmetic below divides
						// by it.
						totalSize = smart.getFileSize();
						smart.download(new SmartDownloadProgressListener() {
							@Override
							public void onDownloadSize(int size) {
								Logcat.i("TAG", size + "=========DOWNLOAD=-=-=========" + totalSize);
								// Example: with totalSize 2000 and size 100, 100*100/2000 = 5 and
								// 5 % 5 == 0, so the notification shows 5%. Size 130 gives 6 and
								// is skipped. Using 100L keeps size*100 in long arithmetic.
								if (size == 0
										|| (size * 100L / totalSize) % 5 == 0) {
									// 更新下载进度
									updateNotification
											.setLatestEventInfo(
													UpdateService.this,
													getResources().getString(
															R.string.downloading),
													(size * 100L / totalSize)
															+ "%",
													updatePendingIntent);
									updateNotificationManager.notify(0,
											updateNotification);
								}

								// Completion is detected only when the reported size equals
								// totalSize exactly.
								if (totalSize == size) {
									Message message = updateHandler
											.obtainMessage();
									message.what = DOWNLOAD_COMPLETE;
									updateHandler.sendMessage(message);
								}
							}
						});
					} catch (Exception e) {
						// Any exception during setup or download ends in DOWNLOAD_FAIL, which
						// stops the service.
						Message message = updateHandler.obtainMessage();
						message.what = DOWNLOAD_FAIL;
						updateHandler.sendMessage(message);

						e.printStackTrace();
					}
				}
			}

		}).start();
	}

	private class NetWorkStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A restored network calls doDownLoad, which returns early if a download is running. A
			// lost network cancels the download, removes every notification of this app and resets
			// the flag, so the next available broadcast starts over.
			if (getNetworkState(context)) {
				doDownLoad();
			} else {
				if (smart != null) {
					smart.cancelDownload();
				}
				if (updateNotificationManager != null) {
					updateNotificationManager.cancelAll();
				}
				setUpdateIng(false);
			}

		}
	}

	/**
	 * One instance per service, so onCreate and onDestroy register and unregister the same object.
	 */
	private NetWorkStateReceiver receiver = new NetWorkStateReceiver();

	private boolean isDownloadVerified() {
		if (md5 == null) {
			return true;
		}
		try {
			return updateFile != null
					&& UpdateManager.checkMD5(updateFile.getAbsolutePath(), md5);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean getNetworkState(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which counts as offline.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			return networkInfo.isAvailable();
		}
		return false;
	}
}
