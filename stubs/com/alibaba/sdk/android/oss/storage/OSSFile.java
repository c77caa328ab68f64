// Stand-in for the old OSS Android SDK and the OSS server: a local object store (see OSSService).
package com.alibaba.sdk.android.oss.storage;

import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.model.ResumableTaskOption;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One object: the file bucket folder/key. A transfer copies the bytes in chunks on a thread of its
 * own and reports there: a download first gives onProgress(key, 0, total) once the object's size
 * is known; then each chunk gives onProgress(key, bytes so far, total); then onSuccess. Any
 * failure ends in onFailure with an OSSException holding the local cause.
 */
public class OSSFile {

	private final OSSBucket bucket;
	private final String key;
	private File uploadFile;

	public OSSFile(OSSBucket bucket, String key) {
		this.bucket = bucket;
		this.key = key;
	}

	/** The store keeps bytes only, so contentType is not kept. */
	public void setUploadFilePath(String path, String contentType) throws FileNotFoundException {
		File file = new File(path);
		if (!file.isFile())
			throw new FileNotFoundException(path);
		uploadFile = file;
	}

	public void uploadInBackground(SaveCallback callback) {
		transfer(true, uploadFile, callback, null);
	}

	/** A local copy has nothing to resume: the same as uploadInBackground. */
	public void ResumableUploadInBackground(ResumableTaskOption option, SaveCallback callback) {
		uploadInBackground(callback);
	}

	public void downloadToInBackground(String path, GetFileCallback callback) {
		transfer(false, new File(path), null, callback);
	}

	/** A local copy has nothing to resume: the same as downloadToInBackground. */
	public void ResumableDownloadToInBackground(String path, ResumableTaskOption option, GetFileCallback callback) {
		downloadToInBackground(path, callback);
	}

	private void transfer(final boolean upload, final File local, final SaveCallback save, final GetFileCallback get) {
		new Thread(new Runnable() {
			public void run() {
				File object = new File(bucket.dir, key);
				File from = upload ? local : object;
				File to = upload ? object : local;
				try {
					if (!object.getCanonicalPath().startsWith(bucket.dir.getCanonicalPath() + File.separator))
						throw new IOException("object key leaves its bucket: " + key);
					if (!from.isFile())
						throw new FileNotFoundException(upload ? "no such file: " + from : "no such object: " + key);
					int total = (int) from.length();
					if (get != null)
						get.onProgress(key, 0, total);
					if (upload)
						object.getParentFile().mkdirs();
					byte[] buffer = new byte[8192];
					int done = 0;
					try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
						for (int n; (n = in.read(buffer)) > 0;) {
							out.write(buffer, 0, n);
							done += n;
							if (save != null)
								save.onProgress(key, done, total);
							else
								get.onProgress(key, done, total);
						}
					}
					if (save != null)
						save.onSuccess(key);
					else
						get.onSuccess(key, to.getPath());
				} catch (IOException e) {
					if (save != null)
						save.onFailure(key, new OSSException(e));
					else
						get.onFailure(key, new OSSException(e));
				}
			}
		}).start();
	}
}
