package com.zalvenix.ray.support;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zalvenix.ray.StartActivity;

/**
 * getInstance has no locking, so call it from one thread.
 */
public final class NotificationHelper {

	static private NotificationHelper instance = null;

	NotificationManager notificationManager = null;
	
	NotificationCompat.Builder builder = null;
	Notification notification = null;
	
	// 같은 아이디가 다시 들어오면 Update 하기 때문에. 같은 팩키지 내에서만 고유하도록.
	int notificationId = 125124;
	private NotificationHelper()
	{
	}

	public static NotificationHelper getInstance() {
		if (instance == null)
			instance = new NotificationHelper();
		return instance;
	}

	private static void log(String value) {
		Log.e("DMR Noti Helper", value);
	}
	
	/**
	 * This only logs until init has run. After that, every call reposts under the same
	 * notificationId.
	 */
	public final void updateProgress( int currentProgress,int totalSize, String proTxt)
	{

		if(builder!=null && notificationManager!=null)
		{
			//최대값을 설정하고...
			builder.a(totalSize, currentProgress);
			//ProgressStyle Text 영역을 업데이트한다.
			builder.b(proTxt);
			// Notification 이거는 update 할 때... modify 한다.
			notificationManager.notify(notificationId, builder.c());
		}else
			log ("##NotiBuilder is null");
	}
	
	public final void init(Context context) {

		// Only the first init takes effect. Later contexts are ignored, and a tap always opens
		// StartActivity.
		if (builder == null) {
			// 노티 아이디등을 갖고 있는. 노티매니저 레퍼런스
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			// Pending Intent.. 등록. Notification 에 등록
			PendingIntent pIntent = PendingIntent.getActivity(context, 0, new Intent(context , StartActivity.class ), PendingIntent.FLAG_UPDATE_CURRENT);
			
			// Builder 선언
			builder = new NotificationCompat.Builder(context)
			.a()
			.a("DJMAX Ray")
			.b("DownLoading")
			.b()
			.a(pIntent)
			.a()
			;	
		}
	}
}
