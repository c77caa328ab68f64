// Stand-in for the old OSS Android SDK and the OSS server: a local object store (see OSSService).
package com.alibaba.sdk.android.oss.model;

/** A failed transfer. The local store has no server errors: the cause is always local. */
public class OSSException extends Exception {

	public OSSException(Exception localException) {
		super(localException);
	}

	public Exception getLocalException() {
		return (Exception) getCause();
	}
}
