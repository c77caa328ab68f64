// Stand-in for the old OSS Android SDK and the OSS server: a local object store (see OSSService).
package com.alibaba.sdk.android.oss.callback;

import com.alibaba.sdk.android.oss.model.OSSException;

/** Reports a download; called on the transfer's thread (see OSSFile). */
public abstract class GetFileCallback {

	public abstract void onSuccess(String key, String savePath);

	public abstract void onProgress(String key, int byteCount, int totalSize);

	public abstract void onFailure(String key, OSSException ossException);
}
