/*
 * Robolectric tests that drive the HeadImage module through ModuleHost, where open starts
 * HeadShowActivity. MediaProvider supplies the media store, and ModuleHost serves images over HTTP
 * and answers the camera and crop requests. The module calls success and failed end the save. Each
 * test follows one path through the head screen, the PicSelectActivity picker and the cached or
 * stored head image.
 */
package com.evvalio.headimg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.evvalio.csalbum.PicSelectActivity;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import host.MediaProvider;
import host.ModuleHost;
import host.ModuleHost.Call;
import host.ModuleHost.Page;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HeadImageTest {

	private Page page;
	private HeadImage module;
	private MediaProvider media;

	@Before
	public void setUp() throws Exception {
		media = MediaProvider.register();
		page = ModuleHost.show();
		module = ModuleHost.load(page, HeadImage.class);
	}

	private static View view(Activity activity, String id) {
		return activity.findViewById(UZResourcesIDFinder.getResIdID(id));
	}

	/**
	 * open keeps its Call so a test can read the module's last success callback after the save
	 * click.
	 */
	private Call opened;

	private HeadShowActivity open(String args) throws Exception {
		opened = ModuleHost.call(module, "open", args);
		return (HeadShowActivity) ModuleHost.launch(page);
	}

	private static ImageView head(HeadShowActivity screen) {
		return (ImageView) view(screen, "head_image");
	}

	private File cache(String name) {
		return new File(page.getExternalCacheDir(), "booktasteCache/" + name);
	}

	/** The crop app: writes the square it was asked for into its output and answers OK. */
	private void crop(Activity picker, int color) throws Exception {
		// Request code 222 is PicSelectActivity.CROP_PICTURE. Writing 64×64 into the crop's output
		// and answering RESULT_OK plays the crop app's part, after which the picker should finish
		// with RESULT_OK.
		IntentForResult crop = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(222, crop.requestCode);
		ModuleHost.image(new File(((Uri) crop.intent.getParcelableExtra("output")).getPath()), 64, 64, color);
		ModuleHost.answer(picker, crop.intent, Activity.RESULT_OK, new Intent());
	}

	@Test
	public void photoUrlIsDownloadedCachedAndShownSquare() throws Exception {
		String base = ModuleHost.serve(ModuleHost.image(new File(System.getProperty("java.io.tmpdir"), "head/face.jpg"), 80, 80, Color.RED));
		final HeadShowActivity first = open("{\"photoUrl\":\"" + base + "/face.jpg\"}");
		// The download runs in the background, so the test polls until the head has a drawable.
		ModuleHost.waitFor(() -> head(first).getDrawable() != null);
		assertTrue(cache("face.jpg").isFile());
		// The head is laid out square: its height must equal the screen width.
		assertEquals(first.getResources().getDisplayMetrics().widthPixels, head(first).getLayoutParams().height);
		// The second open finds it in the cache: this server serves nothing.
		final HeadShowActivity second = open("{\"photoUrl\":\"" + ModuleHost.serve() + "/face.jpg\"}");
		ModuleHost.waitFor(() -> head(second).getDrawable() != null);
		assertNotNull(head(second).getDrawable());
	}

	@Test
	public void pickedImageIsCroppedAndSavedThenStoredOnSuccess() throws Exception {
		File picked = ModuleHost.image(new File(System.getProperty("java.io.tmpdir"), "head/pick.png"), 120, 90, Color.BLUE);
		media.add(picked, "image/png", 10);
		HeadShowActivity screen = open("{\"showEdit\":true}");
		assertNull(head(screen).getDrawable());
		view(screen, "changeHead").performClick();
		Activity picker = ModuleHost.launch(screen);
		GridView grid = (GridView) view(picker, "id_gridView");
		// One PNG in the media store gives two cells: the camera entry at 0 and the picked image
		// at 1.
		assertEquals(2, grid.getAdapter().getCount());
		View tile = grid.getAdapter().getView(1, null, grid);
		tile.findViewById(UZResourcesIDFinder.getResIdID("id_item_image")).performClick();
		crop(picker, Color.GREEN);
		assertTrue(picker.isFinishing());
		// Hands the picker's result back to the head screen, which should then show the cropped
		// image.
		ModuleHost.giveResult(screen, picker);
		assertNotNull(head(screen).getDrawable());

		view(screen, "saveHead").performClick();
		// The success callback carries the cropped file's path, and the progress dialog stays up
		// until the module reports success.
		assertEquals(cache("head_temp.jpg").getPath(), opened.lastSuccess().getString("path"));
		assertTrue(screen.getProgressDialog().isShowing());
		ModuleHost.call(module, "success", "{}");
		assertTrue(screen.isFinishing());
		String stored = page.getSharedPreferences("shuwei_headimg", Context.MODE_PRIVATE).getString("headimage", "");
		// After success the head is kept in shared preferences under headimage.
		assertFalse(stored.isEmpty());
		// An open without photoUrl now shows the stored head.
		assertNotNull(head(open("{}")).getDrawable());
	}

	@Test
	public void newPhotoFromCameraIsCropped() throws Exception {
		HeadShowActivity screen = open("{}");
		view(screen, "changeHead").performClick();
		PicSelectActivity picker = (PicSelectActivity) ModuleHost.launch(screen);
		GridView grid = (GridView) view(picker, "id_gridView");
		// Cell 0 is the camera entry, so its click must start ACTION_IMAGE_CAPTURE.
		grid.getAdapter().getView(0, null, grid).findViewById(UZResourcesIDFinder.getResIdID("id_item_image")).performClick();
		IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The 100×60 photo written to EXTRA_OUTPUT is what the crop then reads, which is why the
		// next request must be the crop.
		ModuleHost.image(new File(photo.getPath()), 100, 60, Color.CYAN);
		ModuleHost.answer(picker, camera.intent, Activity.RESULT_OK, new Intent());
		crop(picker, Color.MAGENTA);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
	}

	@Test
	public void failedDismissesDialogAndToasts() throws Exception {
		HeadShowActivity screen = open("{}");
		view(screen, "saveHead").performClick();
		// failed must close the progress dialog and show the exact network-failure toast.
		ModuleHost.call(module, "failed", "{}");
		assertFalse(screen.getProgressDialog().isShowing());
		assertEquals("保存失败，网络异常", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void successWithoutPickedImageClosesAndKeepsStoredHead() throws Exception {
		HeadShowActivity screen = open("{}");
		view(screen, "saveHead").performClick();
		ModuleHost.call(module, "success", "{}");
		assertTrue(screen.isFinishing());
		// Without a picked image, success still closes the screen but stores nothing.
		assertFalse(page.getSharedPreferences("shuwei_headimg", Context.MODE_PRIVATE).contains("headimage"));
	}

	@Test
	public void withoutEditSaveOfNothingOrIntoFullGalleryKeepsScreen() throws Exception {
		HeadShowActivity screen = open("{\"showEdit\":false}");
		// With showEdit false and no image loaded, save must do nothing and the screen stays open.
		view(screen, "saveHead").performClick();
		assertFalse(screen.isFinishing());
		// With the gallery registered as full, saving the downloaded image must toast the failure
		// text and keep the screen open.
		MediaProvider.registerFull();
		String base = ModuleHost.serve(ModuleHost.image(new File(System.getProperty("java.io.tmpdir"), "head/full.jpg"), 50, 50, Color.GRAY));
		final HeadShowActivity second = open("{\"photoUrl\":\"" + base + "/full.jpg\",\"showEdit\":false}");
		ModuleHost.waitFor(() -> head(second).getDrawable() != null);
		view(second, "saveHead").performClick();
		assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
		assertFalse(second.isFinishing());
	}

	@Test
	public void withoutEditSaveCopiesCachedImageIntoGallery() throws Exception {
		String base = ModuleHost.serve(ModuleHost.image(new File(System.getProperty("java.io.tmpdir"), "head/view.jpg"), 50, 50, Color.GRAY));
		final HeadShowActivity screen = open("{\"photoUrl\":\"" + base + "/view.jpg\",\"showEdit\":false}");
		// showEdit false hides the change button; saving the downloaded image must add exactly one
		// media entry and close the screen.
		assertEquals(View.GONE, view(screen, "changeHead").getVisibility());
		ModuleHost.waitFor(() -> head(screen).getDrawable() != null);
		view(screen, "saveHead").performClick();
		assertEquals(1, media.count());
		assertTrue(screen.isFinishing());
	}
}
