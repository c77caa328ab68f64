// Stand-in for the old OSS Android SDK and the OSS server: a local object store (see below).
package com.alibaba.sdk.android.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.storage.OSSFile;

import java.io.File;

/**
 * The service. An object is the file ROOT/host/bucket/key, where ROOT is the system property
 * "oss.root" or, without it, the folder "oss" in the app's files. The store has no accounts: it
 * keeps the key pair it is given and accepts any.
 */
public class OSSService {

	private Context context;
	private String hostId;
	private String accessKey;
	private String secretKey;

	public void setApplicationContext(Context context) {
		this.context = context;
	}

	public void setGlobalDefaultHostId(String hostId) {
		this.hostId = hostId;
	}

	public void setKeyPair(String accessKey, String secretKey) {
		this.accessKey = accessKey;
		this.secretKey = secretKey;
	}

	public OSSBucket getOssBucket(String bucketName) {
		String root = System.getProperty("oss.root");
		File rootDir = root != null ? new File(root) : new File(context.getFilesDir(), "oss");
		return new OSSBucket(new File(new File(rootDir, hostId), bucketName));
	}

	public OSSFile getOssFile(OSSBucket bucket, String key) {
		return new OSSFile(bucket, key);
	}
}
