/*
 * Runs OssModule's init, upload, download, getCacheSize and clearCache against a local store
 * rooted at the oss.root system property. setUp points that property at a fresh temp folder for
 * each test. Objects land under root/<endpoint host>/<bucket>/<key>, and localCode picks the host.
 * init reports success at once, but the service exists only after the activity it launches runs.
 * Uploads and downloads report progress before a final status, so run waits for that status or an
 * error. Downloads are cached under shuwei/sw_image on external storage.
 */
package com.template.oss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import host.ModuleHost;
import host.ModuleHost.Call;
import host.ModuleHost.Page;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OssModuleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * No braces, so it can be joined with other arguments inside one object.
	 */
	private static final String KEYS = "\"accessKey\":\"ak\",\"secretKey\":\"sk\",\"bucketName\":\"bkt\"";
	private Page page;
	private OssModule module;
	private File root;

	@Before
	public void setUp() throws Exception {
		root = tmp.newFolder("oss");
		System.setProperty("oss.root", root.getPath());
		// Clearing the static OssData fields stops a service built by an earlier test from leaking
		// into this one.
		OssData.ossService = null;
		OssData.moduleContext = null;
		page = ModuleHost.show();
		module = ModuleHost.load(page, OssModule.class);
	}

	@After
	public void tearDown() {
		// Clearing the property keeps later tests from seeing this test's root.
		System.clearProperty("oss.root");
	}

	private Call init(String args) throws Exception {
		Call call = ModuleHost.call(module, "init", "{" + KEYS + "," + args + "}");
		// ModuleHost.launch returns the activity init started. It must already be finishing, which
		// means the service setup has run.
		assertTrue(ModuleHost.launch(page).isFinishing());
		return call;
	}

	/** Calls and waits for the call's end: a final status or an error. */
	private Call run(String method, String args) throws Exception {
		final Call call = ModuleHost.call(module, method, args);
		// Progress callbacks carry no status, so only a status-bearing success or any error ends
		// the wait.
		ModuleHost.waitFor(() -> !call.errors.isEmpty() || call.lastSuccess() != null && call.lastSuccess().has("status"));
		return call;
	}

	private File file(String name, String text) throws Exception {
		File file = new File(tmp.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	private static String md5(File file) throws Exception {
		// The signum of 1 keeps the digest positive, and %032x pads leading zeros so the hash is
		// always 32 hex digits.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))));
	}

	private static String entry(File path, File thumb) {
		return "{\"path\":\"" + path + "\",\"thumbPath\":\"" + thumb + "\"}";
	}

	private static File cache(String key) {
		return new File(Environment.getExternalStorageDirectory(), "shuwei/sw_image/" + key);
	}

	@Test
	public void initSetsUpTheServiceAndSucceeds() throws Exception {
		Call call = ModuleHost.call(module, "init", "{" + KEYS + ",\"localCode\":6}");
		assertTrue(call.errors.isEmpty());
		assertEquals("{\"status\":true}", call.lastSuccess().toString());
		// The call has already succeeded, but the service is still null until the launched
		// activity runs.
		assertTrue(OssData.ossService == null);
		assertTrue(ModuleHost.launch(page).isFinishing());
		assertTrue(OssData.ossService != null);
	}

	@Test
	public void initStopsAtTheFirstMissingOrInvalidArgument() throws Exception {
		// Checks run in order accessKey, secretKey, bucketName, localCode. localCode 7 is rejected
		// where 6 is accepted. In the last case an empty accessKey is reported even though
		// localCode is also invalid. Each failure gives one error, "<name>初始化失败", no success and
		// no launched activity.
		String[][] cases = { { "{}", "accessKey" }, { "{\"accessKey\":\"ak\"}", "secretKey" },
				{ "{\"accessKey\":\"ak\",\"secretKey\":\"sk\"}", "bucketName" }, { "{" + KEYS + ",\"localCode\":7}", "localCode" },
				{ "{\"accessKey\":\"\",\"secretKey\":\"s\",\"bucketName\":\"b\",\"localCode\":7}", "accessKey" } };
		for (String[] c : cases) {
			Call call = ModuleHost.call(module, "init", c[0]);
			assertEquals(1, call.errors.size());
			assertEquals(c[1] + "初始化失败", call.errors.get(0).getString("msg"));
			assertTrue(call.successes.isEmpty());
			assertTrue(ModuleHost.launch(page) == null);
		}
	}

	@Test
	public void uploadSkipsMissingCropsThumbAndStoresUnderDateAndMd5() throws Exception {
		init("\"localCode\":1");
		File photo = ModuleHost.image(new File(tmp.getRoot(), "in/photo.jpg"), 30, 20, Color.RED);
		File thumb = ModuleHost.image(new File(tmp.getRoot(), "in/small.png"), 60, 40, Color.BLUE);
		File missing = new File(tmp.getRoot(), "in/missing.jpg");
		// An entry with a missing main file or a missing thumbnail is skipped. Only the third
		// entry uploads, so the folder holds two files and files_thumb has one name.
		Call call = run("upload", "{\"files\":[" + entry(missing, thumb) + "," + entry(photo, missing) + "," + entry(photo, thumb) + "]}");
		assertTrue(call.errors.isEmpty());
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		// The thumbnail is cropped in place from 60×40 to 40×40.
		BitmapFactory.decodeFile(thumb.getPath(), size);
		assertEquals(40, size.outWidth);
		assertEquals(40, size.outHeight);

		// The key is today's yyyy/MM/dd plus the main file's MD5. The main object keeps the .jpg
		// extension, and the thumbnail adds _thumb before it.
		String name = new SimpleDateFormat("yyyy/MM/dd").format(new Date()) + "/" + md5(photo);
		File bucket = new File(root, "oss-cn-hangzhou.aliyuncs.com/bkt");
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(bucket, name + ".jpg").toPath()));
		assertArrayEquals(Files.readAllBytes(thumb.toPath()), Files.readAllBytes(new File(bucket, name + "_thumb.jpg").toPath()));
		assertEquals(2, new File(bucket, name).getParentFile().list().length);
		JSONObject progress = call.successes.get(0);
		// Progress is a number with one decimal digit.
		assertTrue(progress.getString("progress").matches("\\d+\\.\\d"));
		assertEquals("sucFile", call.lastSuccess().getString("status"));
		assertEquals(1, call.lastSuccess().getJSONArray("files_thumb").length());
		assertEquals(name + "_thumb.jpg", call.lastSuccess().getJSONArray("files_thumb").getString(0));
	}

	@Test
	public void uploadNamesWithFolderPrefixOrKeepsNamesWithoutMd5() throws Exception {
		File photo = file("in/a.txt", "main"), thumb = file("in/a_t.txt", "thumb");
		init("\"localCode\":2,\"folder\":\"pics/\""); // cutting on: a thumbnail that is no image goes up uncut
		Call call = run("upload", "{\"files\":[" + entry(photo, thumb) + "]}");
		File bucket = new File(root, "oss-cn-shenzhen.aliyuncs.com/bkt");
		// With a folder, the key becomes folder + MD5 with no date, and the .txt extension is
		// kept.
		assertEquals("main", new String(Files.readAllBytes(new File(bucket, "pics/" + md5(photo) + ".txt").toPath())));
		assertEquals("thumb", new String(Files.readAllBytes(new File(bucket, "pics/" + md5(photo) + "_thumb.txt").toPath())));
		assertEquals("pics/" + md5(photo) + "_thumb.txt", call.lastSuccess().getJSONArray("files_thumb").getString(0));

		File png = ModuleHost.image(new File(tmp.getRoot(), "in/wide.png"), 60, 40, Color.GREEN);
		// With isMd5 false the original names a.txt and wide.png are kept. With isCutImage false
		// the image stays 60 wide, and files_thumb comes back empty.
		init("\"localCode\":2,\"folder\":\"pics/\",\"isMd5\":false,\"isCutImage\":false");
		call = run("upload", "{\"files\":[" + entry(photo, png) + "]}");
		assertTrue(new File(bucket, "a.txt").isFile());
		assertEquals(60, BitmapFactory.decodeFile(new File(bucket, "wide.png").getPath()).getWidth());
		assertEquals(0, call.lastSuccess().getJSONArray("files_thumb").length());
	}

	@Test
	public void uploadThatCannotWriteTheStoreFails() throws Exception {
		init("\"localCode\":1,\"isCutImage\":false");
		// The root is swapped for a plain file after init, so the write fails. The upload error
		// follows, and no final status is sent.
		System.setProperty("oss.root", tmp.newFile("not-a-folder").getPath());
		Call call = run("upload", "{\"files\":[" + entry(file("in/b.txt", "b"), file("in/b_t.txt", "t")) + "]}");
		assertEquals("上传文件失败", call.errors.get(0).getString("msg"));
		assertFalse(call.lastSuccess() != null && call.lastSuccess().has("status"));
	}

	@Test
	public void downloadFetchesIntoCacheReportsCachedAtOnceAndSkipsClimbingKeys() throws Exception {
		init("\"localCode\":3");
		File object = new File(root, "oss-cn-beijing.aliyuncs.com/bkt/2020/01/02/one.jpg");
		object.getParentFile().mkdirs();
		// 2000 copies of ten digits give a 20000-byte object.
		Files.write(object.toPath(), new String(new char[2000]).replace("\0", "0123456789").getBytes());
		File hit = cache("hit.jpg");
		hit.getParentFile().mkdirs();
		Files.write(hit.toPath(), "cached".getBytes());
		// The first key is downloaded. hit.jpg is already cached and is reported synchronously as
		// successes[0], with a boolean partStatus and index "1". The climbing key ../out.jpg
		// writes nothing outside the cache.
		Call call = ModuleHost.call(module, "download", "{\"files\":[\"2020/01/02/one.jpg\",\"hit.jpg\",\"../out.jpg\"]}");
		JSONObject at = call.successes.get(0);
		assertTrue(at.getBoolean("partStatus"));
		assertEquals("1", at.getString("partIndex"));
		assertEquals(hit.getPath(), at.getString("partPath"));
		ModuleHost.waitFor(() -> call.lastSuccess().has("status"));
		assertTrue(call.errors.isEmpty());
		assertEquals("{\"status\":\"sucFile\"}", call.lastSuccess().toString());
		File got = cache("2020/01/02/one.jpg");
		assertArrayEquals(Files.readAllBytes(object.toPath()), Files.readAllBytes(got.toPath()));
		// The downloaded part is reported just before the final status, with partStatus "sucFile"
		// as a string and index "0".
		JSONObject part = call.successes.get(call.successes.size() - 2);
		assertEquals("sucFile", part.getString("partStatus"));
		assertEquals("0", part.getString("partIndex"));
		assertEquals(got.getPath(), part.getString("partPath"));
		assertTrue(call.successes.get(1).getString("progress").matches("\\d+\\.\\d"));
		assertFalse(new File(cache(""), "../out.jpg").exists());
	}

	@Test
	public void downloadOfMissingObjectFails() throws Exception {
		init("\"localCode\":3");
		// A missing object ends in the download error and leaves no partial file in the cache.
		Call call = run("download", "{\"files\":[\"nothing.jpg\"]}");
		assertEquals("下载文件失败", call.errors.get(0).getString("msg"));
		assertFalse(cache("nothing.jpg").exists());
	}

	@Test
	public void cacheSizeInEachUnitAndInvalidTypeCountsAsKb() throws Exception {
		File cached = cache("x/y.bin");
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), new byte[1536]);
		// 1536 bytes: type 0 gives raw bytes, "1536.0"; type 1 gives 1536/1024 = "1.5Kb"; Mb and
		// Gb round to 0.0. The unknown type 9 falls back to Kb.
		String[][] cases = { { "0", "1536.0" }, { "1", "1.5Kb" }, { "2", "0.0Mb" }, { "3", "0.0Gb" }, { "9", "1.5Kb" } };
		for (String[] c : cases) {
			Call call = run("getCacheSize", "{\"sizeType\":" + c[0] + "}");
			assertEquals(c[1], call.lastSuccess().getString("cacheSize"));
			assertTrue(call.lastSuccess().getBoolean("status"));
		}
	}

	@Test
	public void clearCacheEmptiesTheCacheFolder() throws Exception {
		File cached = cache("a/b/c.jpg");
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), "c".getBytes());
		Files.write(cache("d.jpg").toPath(), "d".getBytes());
		Call call = run("clearCache", "{}");
		assertEquals("{\"status\":true}", call.lastSuccess().toString());
		// Nested folders and files are removed, but the cache folder itself remains, so list()
		// returns an empty array rather than null.
		assertEquals(0, cache("").list().length);
	}
}
