/*
 * Catches uncaught exceptions for the whole process, writes a crash report to a file and restarts
 * the app. init records the context, creates the report directory and installs the singleton as
 * the default handler, keeping the previous one. On a crash, uncaughtException calls
 * handleException, which runs collectCrashDeviceInfo and then saveCrashInfoToFile. Both append to
 * the shared result string and to mDeviceCrashInfo. The process then sleeps, schedules
 * SplashActivity to relaunch through AlarmManager and kills itself. init must run before any
 * crash, because the handler reads mContext and realPath.
 */
package com.taltevia.gui.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.taltevia.gui.SplashActivity;
import com.taltevia.gui.global.GlobalData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

@SuppressWarnings({ "unused", "deprecation" })
public class LogHandler implements Thread.UncaughtExceptionHandler {

	public static final String TAG = "Crash";

    //系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    //CrashHandler实例
    private static LogHandler INSTANCE;
    //程序的Context对象
    private Context mContext;
    //用来存储设备信息和异常信息
    private Properties mDeviceCrashInfo = new Properties();

    private static final String VERSION_NAME = "versionName";
    private static final String VERSION_CODE = "versionCode";
    private static final String STACK_TRACE = "STACK_TRACE";
    public static final boolean DEBUG = true;
    // Report text built up by collectCrashDeviceInfo and saveCrashInfoToFile. It is only ever
    // appended to, so within one process it keeps every earlier section.
    private String result = "";

    // Directory that saveCrashInfoToFile writes crash files into. It is set in init, so init must
    // run first.
    File realPath = null;  
    
    
    /** 保证只有一个CrashHandler实例 */
    private LogHandler() {
    }

    /** 获取CrashHandler实例 ,单例模式 */
    public static LogHandler getInstance() {
        // Created lazily on the first call; later calls return the same instance.
        if (INSTANCE == null) {
            INSTANCE = new LogHandler();
        }
        return INSTANCE;
    }

    /** 
     * 初始化
     *
     * @param context 
     */
    public void init(Context context) {
        mContext = context;
        try {
        	// mkdirs also creates any missing parent directories. A failure here is only logged,
        	// and the handler below is still installed.
        	realPath = new File(GlobalData.TRACK_ERROR);  
        	if (realPath == null || !realPath.exists()) {  
        		realPath.mkdirs();
        	}  
        } catch (Exception e) {  
        	Log.e(TAG, "Error : ", e);  
        }        
        // The previous default is saved before it is replaced, so uncaughtException can pass a
        // crash on to it.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }
    /* 
     * 当程序中有未被捕获的异常，系统将会自动调用uncaughtException方法
     *
     * @param thread 为出现未捕获异常的线程
     * @param ex 为未捕获的异常，有了这个ex，我们就可以得到异常信息
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
    	Log.i("info", "uncaughtException");
		mContext.getApplicationContext().stopService(new Intent(mContext,SplashActivity.class));  
        // The crash goes to the saved handler only when handleException returns false and a
        // previous handler exists; otherwise the app restarts itself.
        if (!handleException(ex) && mDefaultHandler != null) {
            //如果用户没有处理则让系统默认的异常处理器来处理
        	Log.i("info", "handleException(ex)");
            mDefaultHandler.uncaughtException(thread, ex);      
        } else {              	
            try {
                // Blocks the crashing thread for 3000 ms before the restart is scheduled.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Log.e(TAG, "Error : ", e);
            }
            		//3秒后重新启动,然后退出程序
                    AlarmManager mgr = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent();
                    // Explicit component so the relaunch targets SplashActivity in this package.
                    // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from outside
                    // an activity context.
                    intent.setComponent( new ComponentName( "com.taltevia.gui", "com.taltevia.gui.SplashActivity" ) );  
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent restartIntent = PendingIntent.getActivity(mContext.getApplicationContext(), 0, intent, 0);   
                    // RTC_WAKEUP uses wall-clock time and wakes the device. The launch is due 3000
                    // ms after this call, so about 6 s after the crash once the sleep above is
                    // counted.
                    mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, restartIntent);
                          
                    // The process is killed right after scheduling, so the alarm held by the
                    // system is what brings the app back.
                    android.os.Process.killProcess(android.os.Process.myPid());  
                    System.exit(2); 
        }
    }

    /** 
     * 自定义错误处理,收集错误信息 发送错误报告等操作均在此完成.
     *
     * @param ex 
     * @return 总是返回true.
     */
    private boolean handleException(Throwable ex) {
    	Log.i("info", "handleException");
    	// A null throwable counts as handled: nothing is written and true is returned.
    	if (ex == null) {
            Log.i(TAG, "Throwable is null, return");
            return true;
        }
        final String msg = ex.getLocalizedMessage();

        //收集设备参数信息
        collectCrashDeviceInfo(mContext);
        //保存日志文件
        try {
        	File file = new File(GlobalData.FILE_PATH);  
        	String status = Environment.getExternalStorageState();  

        	// The report is saved if this path is an existing directory or external storage is
        	// mounted. For example, an unmounted card with the directory present still saves; only
        	// when both fail is the toast shown.
        	if (file.isDirectory() || status.equals(Environment.MEDIA_MOUNTED)) {              
                saveCrashInfoToFile(ex); 
            } else {  
                Toast.makeText(mContext, "sdcard don't exists", Toast.LENGTH_LONG).show();
            } 
        } catch (Exception e) {  
            e.printStackTrace();
        }        
                
        return true;
    }

    /** 
     * 保存错误信息到文件中
     *
     * @param ex 
     * @return 返回文件名称,失败时返回null
     */
    private String saveCrashInfoToFile(Throwable ex) {      
        Writer info = new StringWriter();
        PrintWriter printWriter = new PrintWriter(info);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        // The top-level trace is printed first, then each cause in the chain in turn. This text
        // lands after the device info that collectCrashDeviceInfo already appended.
        result += info.toString() + "\r\n";
        result += "\r\n";
        printWriter.close();
        // STACK_TRACE receives the whole accumulated report, device lines included, not only the
        // trace.
        mDeviceCrashInfo.put(STACK_TRACE, result);

        String fileName = null;
        try {
            long timestamp = System.currentTimeMillis();
            // The name comes from the current milliseconds, as in crash-<millis>.txt. The stream
            // opens in append mode, so if that name already exists the new text is added at its
            // end.
            fileName = "crash-"+timestamp+".txt";
            File file = new File(realPath, fileName);  
            // try-with-resources closes the stream even when a write throws. The report is
            // followed by a line break and the file's own name.
            try (FileOutputStream fos = new FileOutputStream(file, true)) {
                fos.write(result.getBytes());
                fos.write("\r\n".getBytes());
                fos.write(fileName.getBytes());
            }
        } catch (Exception e) {
            Log.e(TAG, "an error occured while writing report file...", e);
            // Any write failure is logged and reported to the caller as a null file name.
            fileName = null;
        }
        return fileName;
    }

    /** 
     * 收集设备参数信息
     */
    public void collectCrashDeviceInfo(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                // A null versionName becomes "not set" in the properties, while the result text
                // below prints it as is.
                mDeviceCrashInfo.put(VERSION_NAME, pi.versionName == null ? "not set" : pi.versionName);
                mDeviceCrashInfo.put(VERSION_CODE, pi.versionCode);
                mDeviceCrashInfo.put("PACKAGENAME", ctx.getPackageName());

                result += "VERSIONNAME:" + pi.versionName + "\r\n";
                result += "VERSIONCODE:" + pi.versionCode + "\r\n";
                result += "PACKAGENAME:" + ctx.getPackageName() + "\r\n";

                Date date = new Date(System.currentTimeMillis());
                // Crash time uses the default locale, with year/month/day and 24-hour time.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                String crashTime = dateFormat.format(date);
                result += "CRASHTIME:" + crashTime + "\r\n";

            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error while collect package info", e);
        }
        //使用反射来收集设备信息.在Build类中包含各种设备信息,
        //例如: 系统版本号,设备生产商 等帮助调试程序的有用信息
        
        Field[] fields = Build.class.getDeclaredFields();
        // Each field Build declares is read reflectively with a null receiver, which works for its
        // static fields.
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                // Properties is a Hashtable and rejects null values. Such a field, or any field
                // whose read fails, throws before its result line is appended; it is only logged,
                // and the loop moves on to the next field.
                mDeviceCrashInfo.put(field.getName(), field.get(null));
                result += field.getName() + ":" + field.get(null) + "\r\n";
                Log.d(TAG, field.getName() + " : " + field.get(null));
            } catch (Exception e) {
                Log.e(TAG, "Error while collect crash info", e);
            }
        }
    }
    
    
}
