/*
 * Opens the PhotoShow module with a JSON files list and an optional index, then drives the
 * PvShowActivity it launches. The counter TextView shows the one-based position and total, and the
 * ViewPager holds one page per file. Local-only lists show a back button and no save button. Http
 * files get a transparent header, no back button and a save button. Remote images are cached under
 * the external cache dir. Save inserts the cached file into the media provider and reports the
 * outcome by toast.
 */
package com.syviza.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.syviza.show.PvShowActivity;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import host.MediaProvider;
import host.ModuleHost;
import host.ModuleHost.Page;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoShowTest {

	/**
	 * Looks views up by resource name through UZResourcesIDFinder.
	 */
	private static View view(PvShowActivity activity, String id) {
		return activity.findViewById(UZResourcesIDFinder.getResIdID(id));
	}

	/**
	 * Each call builds a fresh page, so the launched viewer is the one this open call started.
	 */
	private PvShowActivity open(String args) throws Exception {
		Page page = ModuleHost.show();
		ModuleHost.call(ModuleHost.load(page, PhotoShow.class), "open", args);
		return (PvShowActivity) ModuleHost.launch(page);
	}

	private String local(String name, int color) throws Exception {
		// Writes a 200×100 image in one colour under the temp folder and returns its path.
		return ModuleHost.image(new File(System.getProperty("java.io.tmpdir"), "photoshow/" + name), 200, 100, color).getPath();
	}

	@Test
	public void pagesThroughLocalFilesAndBackCloses() throws Exception {
		String a = local("a.jpg", Color.RED), b = local("b.png", Color.GREEN), c = local("c.jpg", Color.BLUE);
		PvShowActivity viewer = open("{\"files\":[\"" + a + "\",\"" + b + "\",\"" + c + "\"],\"index\":1}");
		TextView counter = (TextView) view(viewer, "text");
		ViewPager pager = (ViewPager) view(viewer, "view_pager");
		// The index is zero-based, but the counter shows it from one: index 1 of three reads 2/3.
		assertEquals("2/3", counter.getText().toString());
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(2);
		assertEquals("3/3", counter.getText().toString());
		// With only local files the save button is hidden, and back finishes the viewer.
		assertEquals(View.GONE, view(viewer, "save").getVisibility());
		view(viewer, "backBtn").performClick();
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void openCameraEntryIsDroppedAndPositionMovesDown() throws Exception {
		String a = local("a.jpg", Color.RED), b = local("b.png", Color.GREEN);
		// The "openCamera" entry is removed, so three entries become two and index 2 moves down to
		// page 1, shown as 2/2.
		PvShowActivity viewer = open("{\"files\":[\"openCamera\",\"" + a + "\",\"" + b + "\"],\"index\":2}");
		assertEquals("2/2", ((TextView) view(viewer, "text")).getText().toString());
		assertEquals(1, ((ViewPager) view(viewer, "view_pager")).getCurrentItem());
	}

	@Test
	public void httpImagesAreCachedAndSavedIntoGallery() throws Exception {
		MediaProvider media = MediaProvider.register();
		String base = ModuleHost.serve(new File(local("net1.jpg", Color.YELLOW)));
		final PvShowActivity viewer = open("{\"files\":[\"" + base + "/net1.jpg\",\"" + base + "/missing.jpg\"],\"index\":0}");
		// An http file gives a transparent header, hides back and shows save.
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) view(viewer, "header").getBackground()).getColor());
		assertEquals(View.GONE, view(viewer, "backBtn").getVisibility());
		assertEquals(View.VISIBLE, view(viewer, "save").getVisibility());
		// The cache file is named after the URL's file name, and the download runs in the
		// background, hence the wait. missing.jpg is never served.
		final File cached = new File(viewer.getExternalCacheDir(), "booktasteCache/net1.jpg");
		ModuleHost.waitFor(() -> cached.isFile());
		assertTrue(cached.isFile());
		// Saving inserts one row into the media provider and shows the success toast.
		view(viewer, "save").performClick();
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, media.count());
	}

	@Test
	public void failedGalleryInsertIsReportedAsFailedSave() throws Exception {
		// registerFull makes the gallery insert fail, and that failure must surface as the failure
		// toast.
		MediaProvider.registerFull();
		String base = ModuleHost.serve(new File(local("net2.jpg", Color.YELLOW)));
		PvShowActivity viewer = open("{\"files\":[\"" + base + "/net2.jpg\"]}");
		final File cached = new File(viewer.getExternalCacheDir(), "booktasteCache/net2.jpg");
		ModuleHost.waitFor(() -> cached.isFile());
		view(viewer, "save").performClick();
		assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveDoesNothingWhileImageIsNotCached() throws Exception {
		MediaProvider media = MediaProvider.register();
		String base = ModuleHost.serve();
		// The file is never cached, so save neither toasts nor inserts.
		PvShowActivity viewer = open("{\"files\":[\"" + base + "/missing.jpg\"],\"index\":0}");
		view(viewer, "save").performClick();
		assertNull(ShadowToast.getLatestToast());
		assertEquals(0, media.count());
	}
}
