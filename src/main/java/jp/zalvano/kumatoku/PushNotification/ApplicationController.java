/*
 * On application start, runs the NCMB controller setup and then stores the application context in
 * SNSApplication.context for shared use.
 */
package jp.zalvano.kumatoku.PushNotification;

import com.nifcloud.mbaas.core.NCMBApplicationController;

import jp.zalvano.kumatoku.common.SNSApplication;

public class ApplicationController extends NCMBApplicationController {

	@Override
	public void onCreate() {
		super.onCreate();
        SNSApplication.context = this.getApplicationContext();
	}
}
