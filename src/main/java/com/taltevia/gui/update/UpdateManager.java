/*
 * Decides how to apply an update described by an UpdateBean. The APK file name is the last segment
 * of the bean's URL, looked up under GlobalData.FILE_PATH. If a file there matches the bean's MD5,
 * it is handed to the package installer. Otherwise any stale file is deleted and UpdateService is
 * started with title, file name, URL, hash and icon extras.
 */
package com.taltevia.gui.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.taltevia.gui.R;
import com.taltevia.gui.bean.UpdateBean;
import com.taltevia.gui.global.GlobalData;
import com.taltevia.gui.utils.Utils;

import java.io.File;

/**
 * 更新apk管理
 * 
 */
public class UpdateManager {

	/**
	 * 立即启用更新：已下载且MD5一致则直接安装，否则启动下载服务
	 */
	public static void updateNow(Context mContext, UpdateBean bean) {
		try {
			if (mContext != null && bean != null) {
				// For example, a URL ending in /files/app.apk gives app.apk. A URL with no slash
				// is used whole, because lastIndexOf returns -1 and the substring starts at 0.
				String filename = bean.getUrl().substring(
						bean.getUrl().lastIndexOf("/") + 1);
				if (checkMD5(GlobalData.FILE_PATH + filename,
						bean.getSignMd5())) {
					Uri uri = Uri.fromFile(new File(GlobalData.FILE_PATH
							+ filename));

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri,
							"application/vnd.android.package-archive");
					// NEW_TASK is needed when mContext is not an Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				} else {
					if (!Utils.isEmpty(bean.getUrl())) {
						File file = new File(GlobalData.FILE_PATH, filename);
						if (file != null && file.exists()) {
							// The stale or partial file is deleted before the download starts, so
							// the service writes a fresh one.
							file.delete();
						}
						Intent intent = new Intent(mContext,
								UpdateService.class);
						intent.putExtra(
								"title",
								String.format(
										mContext.getResources().getString(
												R.string.updatenow),
										mContext.getResources().getString(
												R.string.app_name),
										bean.getVersion()));
						intent.putExtra("filename", filename);
						intent.putExtra("url", bean.getUrl());
						intent.putExtra("md5", bean.getSignMd5());
						intent.putExtra("icon", R.drawable.icon_notification);
						mContext.startService(intent);
					}
				}
			}
		} catch (Exception e) {
			// Any exception, for example a null URL or MD5 in the bean, is printed and the update
			// is skipped.
			e.printStackTrace();
		}
	}

	public static boolean checkMD5(String filePath, String md5) {
		// md5 must be non-null. String.equals is case-sensitive, so both hashes must use the same
		// hex letter case.
		return md5.equals(MD5Transfer.fileMD5(filePath));
	}
}
