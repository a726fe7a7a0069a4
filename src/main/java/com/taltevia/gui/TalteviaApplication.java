/*
 * Application entry point that sets up process-wide services once at startup and holds a few
 * static values that other screens read. onCreate first publishes the instance. It then stores the
 * device id and reports the channel, configures the image loader, initializes the chat helper,
 * registers with WeChat and starts location. The login name, password, contacts and logout calls
 * all pass straight through to the shared hxSDKHelper. Location is one-shot: startGps seeds
 * locationBean from the last known fix and requests updates through a PendingIntent broadcast.
 * mGPSLocationReceiver swaps in the first fresh fix, stops updates and rebroadcasts, and a
 * two-minute timer stops updates if no fix arrives.
 */
package com.taltevia.gui;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;

import applib.model.User;

import com.amap.api.location.LocationManagerProxy;
import com.easemob.EMCallBack;
import com.taltevia.gui.bean.LocationBean;
import com.taltevia.gui.chat.DemoHXSDKHelper;
import com.taltevia.gui.global.GlobalData;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.taltevia.gui.utils.LogHandler;
import com.taltevia.gui.utils.Logcat;
import com.taltevia.gui.utils.Utils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.Map;

public class TalteviaApplication extends Application {
	/**
	 * Shared process-wide; the user and contact accessors below keep no state of their own and
	 * read and write through this helper.
	 */
	public static DemoHXSDKHelper hxSDKHelper = new DemoHXSDKHelper();
	
	/**
	 * Set at the start of onCreate and null before the Application is created.
	 */
	private static TalteviaApplication instance = null;
	public IWXAPI api;
	public static String currentUserNick = "";
	/**
	 * Null until a last known or fresh fix is seen; each fix replaces the bean rather than
	 * updating it, so a reader holding an old reference keeps the old coordinates.
	 */
	public static LocationBean locationBean=null;
	/**
	 * Used only to schedule the two-minute stop in startGps.
	 */
	private static Handler mHandler = new Handler() {};
	
	public static TalteviaApplication getInstance() {
		return instance;
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before anything else because startGps, at the end of this method, passes
		// instance to getLastLocation.
		instance = this;
		LogHandler.getInstance().init(this);
		// Can block onCreate for up to one second when the first device id read comes back empty;
		// see initDeviceId.
		initDeviceId();
		// 初始化Image loader
		initImageLoader(this);
		// 初始化环信sdk
		hxSDKHelper.onInit(instance);
		// 注册到微信
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		api.registerApp("YOUR_WECHAT_APP_ID");
		
		initLocation();
	}
	
	@Override
	public void onTerminate() {
		unregisterReceiver(mGPSLocationReceiver);
		super.onTerminate();
	}
	
	// 获取最近一次已知位置（优先GPS，其次网络）
	public Location getLastLocation(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		Location gps = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location net = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		// GPS is preferred and the network fix is used only when GPS has none; null comes back
		// when neither provider has a cached fix.
		return gps == null ? net : gps;

	}
	
	/**
	 * 初始化地位
	 */
	private void initLocation(){
		startGps();
	}
	

	/**
	 * 获取内存中好友user list
	 *
	 * @return
	 */
	public Map<String, User> getContactList() {
		return hxSDKHelper.getContactList();
	}

	/**
	 * 设置好友user list到内存中
	 *
	 * @param contactList
	 */
	public void setContactList(Map<String, User> contactList) {
		hxSDKHelper.setContactList(contactList);
	}

	/**
	 * 获取当前登陆用户名
	 *
	 * @return
	 */
	public String getUserName() {
		return hxSDKHelper.getHXId();
	}

	/**
	 * 获取密码
	 *
	 * @return
	 */
	public String getPassword() {
		return hxSDKHelper.getPassword();
	}

	/**
	 * 设置用户名
	 *
	 * @param username
	 */
	public void setUserName(String username) {
		hxSDKHelper.setHXId(username);
	}

	/**
	 * 设置密码
	 *
	 * @param pwd
	 */
	public void setPassword(String pwd) {
		hxSDKHelper.setPassword(pwd);
	}

	/**
	 * 退出登录
	 */
	public void logout(final EMCallBack emCallBack) {
		hxSDKHelper.logout(emCallBack);
	}


	private void initImageLoader(Context context) {
		// The memory cache is a 3 MB LRU (3 * 1024 * 1024 = 3,145,728 bytes), and files go to
		// GlobalData.FILE_PATH under MD5 names with 50 MB and 200-file limits. LIFO order loads
		// the most recently requested image first. The pool has one thread more than the CPU
		// count, so a 4-core device gets 5 threads. By default images are cached in memory and on
		// disk and decoded as RGB_565, which uses two bytes per pixel.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.enableLogging()
				.threadPoolSize(Runtime.getRuntime().availableProcessors() + 1)
				.memoryCache(new LruMemoryCache(3 * 1024 * 1024))
				.memoryCacheSize(3 * 1024 * 1024)
				.discCache(new UnlimitedDiscCache(new File(GlobalData.FILE_PATH)))
				.discCacheSize(50 * 1024 * 1024).discCacheFileCount(200)
				.defaultDisplayImageOptions(
						new DisplayImageOptions.Builder().cacheInMemory(true)
								.cacheOnDisc(true)
								.bitmapConfig(Bitmap.Config.RGB_565).build())
				.build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * 用于获取设备ID
	 */
	public void initDeviceId() {
		TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = phoneMgr.getDeviceId();
		// The id can come back empty, so it is read once more after a one-second sleep on the
		// calling thread. Whatever the second read returns is saved, even if it is empty.
		if (Utils.isEmpty(deviceId)) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			deviceId = phoneMgr.getDeviceId();
		}
		LoginSession loginSession = new LoginSession(this);
		loginSession.setDeviceId(deviceId);
		// The channel report is sent from here, after the device id has been saved.
		postChannel();
	}

	/**
	 * 上报渠道号
	 */
	protected void postChannel() {
		// Sends null params with the base handler, so nothing here inspects the response.
		TalteviaHttpClient.post("/common/ajax_add_channel_num", null, new TalteviaHttpResponseHandler());
	}

	//gps
	private PendingIntent mPendingIntent;
	private LocationManagerProxy mLocationManagerProxy;
	/**
	 * Takes the first fix that arrives, stops location updates, publishes the fix in locationBean
	 * and then announces it with a "com.taltevia.user.getlocation" broadcast.
	 */
	private BroadcastReceiver mGPSLocationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"com.location.apis.gpslocationdemo.broadcast")) {
				Parcelable lp = intent.getExtras().getParcelable("location");
	
				if (lp != null) {
					Location location = (Location) lp;
					if (location != null) {
						Logcat.i("TAG", "=====onReceive====location====="
								+ location.toString());
						// 定位成功 取消 定位
						stopGps();
						// The bean is filled in completely before it is assigned, so readers of
						// locationBean never see a half-set one.
						LocationBean lb=new LocationBean();
						lb.setTalteviaLatitude(location.getLatitude());
						lb.setTalteviaLongtitude(location.getLongitude());
						locationBean=lb;
						 
						Intent locationIntent = new Intent("com.taltevia.user.getlocation");
						sendBroadcast(locationIntent);
					}
				}
	
			}
		}
	
	};
	
	/**
	 * 初始化 gps定位
	 */
	public void startGps() {
		Location location = getLastLocation(instance);
		if (location != null) {
			LocationBean lb=new LocationBean();
			lb.setTalteviaLatitude(location.getLatitude());
			lb.setTalteviaLongtitude(location.getLongitude());
			locationBean=lb;
		}
		// The receiver also gets connectivity changes, but onReceive acts only on the location
		// action.
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		
		filter.addAction("com.location.apis.gpslocationdemo.broadcast");
		registerReceiver(mGPSLocationReceiver, filter);
		Intent intent = new Intent(
				"com.location.apis.gpslocationdemo.broadcast");
		// The proxy fires this intent for each update, and the receiver reads the fix from its
		// "location" extra.
		mPendingIntent = PendingIntent.getBroadcast(
				getApplicationContext(), 0, intent, 0);
		mLocationManagerProxy = LocationManagerProxy.getInstance(TalteviaApplication.this);
		mLocationManagerProxy.setGpsEnable(true);
		// Provider "lbs" with a 5000 ms minimum interval and a 5 m minimum distance between
		// updates.
		mLocationManagerProxy.requestLocationUpdates(
				"lbs", 5000, 5, mPendingIntent);
		// 120000 ms is two minutes, so a device that never gets a fix stops requesting updates
		// after that time.
		mHandler.postDelayed(new Runnable() {
			// 2分钟后强制关闭定位
			@Override
			public void run() {
				stopGps();
			}
		}, 120000);
			
	}
	
	/**
	 * 停止GPS定位
	 */
	public void stopGps() {
		// Cancels the PendingIntent registration before destroying the proxy.
		mLocationManagerProxy.removeUpdates(mPendingIntent);
		mLocationManagerProxy.destroy();
	}
}
