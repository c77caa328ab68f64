/*
 * Builds the OSSService in onCreate from the values OssData already holds and publishes it in
 * OssData.ossService. That field is not set by this class until the activity has been created.
 */
package com.template.oss;

import android.app.Activity;
import android.os.Bundle;

import com.alibaba.sdk.android.oss.OSSService;

/**
 * Started by OssModule.init: sets OssData.ossService up with the app context, the region host and
 * the key pair that init stored, then finishes. It shows nothing.
 */
public class OssActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OSSService ossService = new OSSService();
		ossService.setApplicationContext(getApplicationContext());
		ossService.setGlobalDefaultHostId(OssData.localHost);
		ossService.setKeyPair(OssData.accessKey, OssData.secretKey);
		OssData.ossService = ossService;
		finish();
	}
}
