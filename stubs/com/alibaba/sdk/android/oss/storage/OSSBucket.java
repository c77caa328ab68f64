// Stand-in for the old OSS Android SDK and the OSS server: a local object store (see OSSService).
package com.alibaba.sdk.android.oss.storage;

import java.io.File;

/** A bucket: the folder its objects live in. */
public class OSSBucket {

	final File dir;

	public OSSBucket(File dir) {
		this.dir = dir;
	}
}
