// Stand-in for the old OSS Android SDK and the OSS server: a local object store (see OSSService).
package com.alibaba.sdk.android.oss.model;

/** Options of a resumable transfer. */
public class ResumableTaskOption {

	/** The local store copies each object on one thread, so the number is not used. */
	public void setThreadNum(int threadNum) {
	}
}
