/*
 * Exercises the CSAlbum module under Robolectric: open launches a ResultShowActivity with
 * picked-image tiles and an add tile, the add tile opens a PicSelectActivity listing the media
 * store's images, and finish answers open with copies and thumbnails. setUp adds ten images of
 * distinct sizes and colours, so centre pixels tell them apart and match a returned file to its
 * tile. Picker positions are one more than indexes into images, since the camera tile sits at
 * position 0. Results pass between activities only through giveResult, and tiles appear only after
 * the background save that waitShown awaits.
 */
package com.zhy.csalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.my.releaseBox.LineWrapLayout;
import com.syviza.show.PvShowActivity;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import host.MediaProvider;
import host.ModuleHost;
import host.ModuleHost.Call;
import host.ModuleHost.Page;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CSAlbumTest {

	private Page page;
	private CSAlbum module;
	/**
	 * Call from the latest open; finish answers it with the files.
	 */
	private Call call;
	private MediaProvider media;
	/** Ten gallery images, newest first: seven in DCIM/A, the three newest in Pictures/B. */
	private final List<String> images = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		media = MediaProvider.register();
		File root = Environment.getExternalStorageDirectory();
		for (int i = 0; i < 10; i++) {
			// Odd indexes are PNGs, so both mime types are listed; widths run 40, 48 and so on up
			// to 112, and colours differ by index.
			boolean png = i % 2 == 1;
			File f = ModuleHost.image(new File(root, (i < 7 ? "DCIM/A/" : "Pictures/B/") + i + (png ? ".png" : ".jpg")),
					40 + 8 * i, 30, Color.rgb(25 * i, 200 - 20 * i, 100));
			// Dates 1000 + i make later indexes newer; inserting each path at the front keeps
			// images newest first, so images.get(0) is index 9 in Pictures/B.
			media.add(f, png ? "image/png" : "image/jpeg", 1000 + i);
			images.add(0, f.getPath());
		}
		// The gif carries the newest date of all, yet the picker's listed items equal only the ten
		// images, as the folder test asserts.
		media.add(new File(root, "DCIM/A/x.gif"), "image/gif", 2000);
		page = ModuleHost.show();
		module = ModuleHost.load(page, CSAlbum.class);
	}

	private static View view(Activity activity, String id) {
		return activity.findViewById(UZResourcesIDFinder.getResIdID(id));
	}

	private static View item(View row, String id) {
		return row.findViewById(UZResourcesIDFinder.getResIdID(id));
	}

	private static String text(Activity activity, String id) {
		return ((TextView) view(activity, id)).getText().toString();
	}

	private ResultShowActivity open(String args) throws Exception {
		call = ModuleHost.call(module, "open", args);
		return (ResultShowActivity) ModuleHost.launch(page);
	}

	private static LineWrapLayout grid(ResultShowActivity screen) {
		return (LineWrapLayout) view(screen, "player_container");
	}

	/** Source paths of the image tiles, in tile order. */
	private static List<String> tiles(ResultShowActivity screen) {
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < grid(screen).getChildCount(); i++) {
			// The add tile's tag lacks the pic_relative suffix, so only image tiles are kept, with
			// the suffix removed to give each source path.
			String tag = grid(screen).getChildAt(i).getTag().toString();
			if (tag.endsWith("pic_relative")) {
				paths.add(tag.replace("pic_relative", ""));
			}
		}
		return paths;
	}

	/** Tiles show once the background save has run. */
	private static boolean shown(ResultShowActivity screen) {
		for (int i = 0; i < grid(screen).getChildCount(); i++) {
			// Each image tile stays hidden until its compressed copy is saved in the background;
			// any hidden child means a save is still running.
			if (grid(screen).getChildAt(i).getVisibility() != View.VISIBLE) {
				return false;
			}
		}
		return true;
	}

	private static void waitShown(final ResultShowActivity screen) throws Exception {
		ModuleHost.waitFor(() -> shown(screen));
		// Asserted again so that a wait which timed out fails here.
		assertTrue(shown(screen));
	}

	private static PicSelectActivity picker(ResultShowActivity screen) throws Exception {
		((ViewGroup) grid(screen).findViewWithTag("imageAddBtn")).getChildAt(0).performClick();
		final PicSelectActivity picker = (PicSelectActivity) ModuleHost.launch(screen);
		ModuleHost.waitFor(() -> ((GridView) view(picker, "id_gridView")).getAdapter() != null);
		return picker;
	}

	private static View tile(PicSelectActivity picker, int position) {
		GridView grid = (GridView) view(picker, "id_gridView");
		// Builds a fresh view with no convertView each time, so it reflects the adapter's current
		// selection state.
		return grid.getAdapter().getView(position, null, grid);
	}

	private static List<Object> items(GridView grid) {
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			items.add(grid.getAdapter().getItem(i));
		}
		return items;
	}

	private static void tap(PicSelectActivity picker, int... positions) {
		for (int position : positions) {
			item(tile(picker, position), "id_item_select").performClick();
		}
	}

	private static void pick(ResultShowActivity screen, int... positions) throws Exception {
		PicSelectActivity picker = picker(screen);
		tap(picker, positions);
		view(picker, "nextStep").performClick();
		ModuleHost.giveResult(screen, picker);
		waitShown(screen);
	}

	private static int centre(Bitmap bitmap) {
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private static int centre(String path) {
		return centre(BitmapFactory.decodeFile(path));
	}

	private static void assertColor(int expected, int actual) {
		for (int shift = 0; shift < 24; shift += 8) {
			// Shifts 0, 8 and 16 compare blue, green and red and ignore alpha; each channel may
			// differ by under 12 to allow for JPEG loss and scaling.
			assertTrue(Math.abs((expected >> shift & 255) - (actual >> shift & 255)) < 12);
		}
	}

	@Test
	public void openAndFinishReturnFilesKeptForNextOpenUnlessClearCache() throws Exception {
		ResultShowActivity screen = open("{\"title\":\"Pick\",\"clearCache\":false}");
		assertEquals("Pick", text(screen, "text"));
		// Only the add tile shows, and finish stays hidden until a picture is chosen.
		assertEquals(1, grid(screen).getChildCount());
		assertEquals(View.GONE, view(screen, "finishBtn").getVisibility());

		// Positions 1, 4 and 2 are images 0, 3 and 1; the tiles are compared as a set because
		// their order is not assumed to follow tap order.
		pick(screen, 1, 4, 2);
		List<String> shown = tiles(screen);
		assertEquals(new HashSet<String>(Arrays.asList(images.get(0), images.get(3), images.get(1))), new HashSet<String>(shown));
		view(screen, "finishBtn").performClick();
		ModuleHost.giveResult(page, screen);
		JSONArray files = call.lastSuccess().getJSONArray("files");
		assertEquals(3, files.length());
		for (int i = 0; i < 3; i++) {
			// The copy and the thumbnail are of the image on tile i.
			assertColor(centre(shown.get(i)), centre(files.getJSONObject(i).getString("path")));
			assertColor(centre(shown.get(i)), centre(files.getJSONObject(i).getString("thumbPath")));
		}

		ResultShowActivity again = open("{\"title\":\"Pick\"}");
		// Without clearCache the next open restores the same tiles in the same order; clearCache
		// true then starts over with only the add tile.
		assertEquals(shown, tiles(again));
		waitShown(again);
		ResultShowActivity cleared = open("{\"clearCache\":true}");
		assertEquals(1, grid(cleared).getChildCount());
	}

	@Test
	public void pickerListsNewestFirstLimitsToNineFiltersByFolder() throws Exception {
		ResultShowActivity screen = open("{}");
		PicSelectActivity picker = picker(screen);
		GridView grid = (GridView) view(picker, "id_gridView");
		List<Object> expected = new ArrayList<Object>(images);
		expected.add(0, "openCamera");
		assertEquals(expected, items(grid));
		assertEquals("10张", text(picker, "id_total_count"));
		assertEquals(View.GONE, item(tile(picker, 0), "id_item_select").getVisibility());

		View first = tile(picker, 1);
		ImageView image = (ImageView) item(first, "id_item_image");
		item(first, "id_item_select").performClick();
		assertNotNull(image.getColorFilter());
		item(first, "id_item_select").performClick();
		assertNull(image.getColorFilter());
		// Position 1 was toggled off again, so these taps select positions 1 to 9 and the tenth is
		// refused with a single toast, leaving tile 10 unfiltered.
		tap(picker, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("只能选择9张图片", ShadowToast.getTextOfLatestToast());
		assertNull(((ImageView) item(tile(picker, 10), "id_item_image")).getColorFilter());

		view(picker, "id_bottom_ly").performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView dirs = (ListView) popup.getContentView().findViewById(UZResourcesIDFinder.getResIdID("id_list_dir"));
		// Three folder rows; row 1 is B, and picking it closes the popup and narrows the grid to
		// the camera tile plus B's three newest images.
		assertEquals(3, dirs.getAdapter().getCount());
		View row = dirs.getAdapter().getView(1, null, dirs);
		assertEquals("B", ((TextView) item(row, "id_dir_item_name")).getText().toString());
		dirs.performItemClick(row, 1, 1);
		assertFalse(popup.isShowing());
		assertEquals("B", text(picker, "id_choose_dir"));
		assertEquals("3张", text(picker, "id_total_count"));
		assertEquals(expected.subList(0, 4), items(grid));

		view(picker, "nextStep").performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The selection made in the full list survives the folder switch: all nine, newest first.
		assertEquals(images.subList(0, 9), shadowOf(picker).getResultIntent().getStringArrayListExtra("result"));

		PicSelectActivity again = picker(screen);
		tap(again, 1);
		view(again, "backBtn").performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
		ModuleHost.giveResult(screen, again);
		// Back returns RESULT_CANCELED, so the tapped image is not added; the first picker's
		// result was never given to the screen, which still holds only its add tile.
		assertEquals(1, grid(screen).getChildCount());
	}

	@Test
	public void cameraShotComesLast() throws Exception {
		ResultShowActivity screen = open("{}");
		PicSelectActivity picker = picker(screen);
		tap(picker, 2);
		item(tile(picker, 0), "id_item_image").performClick();
		IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The capture intent names the output file under DCIM/Camera, which must not exist until
		// the camera writes it.
		File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera"), shot.getParentFile());
		assertFalse(shot.exists());

		// The test writes the shot itself before answering RESULT_OK, as a camera app would.
		ModuleHost.image(shot, 64, 48, Color.YELLOW);
		ModuleHost.answer(picker, camera.intent, Activity.RESULT_OK, new Intent());
		assertTrue(picker.isFinishing());
		List<String> result = shadowOf(picker).getResultIntent().getStringArrayListExtra("result");
		// Compared as Files so differences in path spelling do not matter; the earlier selection
		// comes first and the shot last.
		assertEquals(Arrays.asList(new File(images.get(1)), shot), Arrays.asList(new File(result.get(0)), new File(result.get(1))));
		ModuleHost.giveResult(screen, picker);
		waitShown(screen);
		assertEquals(2, tiles(screen).size());
	}

	@Test
	public void tilesShowThumbnailsOpenViewerDeleteAndAddTileHidesAtNine() throws Exception {
		ResultShowActivity screen = open("{}");
		// Nine picks, the limit, remove the add tile.
		pick(screen, 1, 2, 3, 4, 5, 6, 7, 8, 9);
		LineWrapLayout grid = grid(screen);
		List<String> shown = tiles(screen);
		assertNull(grid.findViewWithTag("imageAddBtn"));
		assertEquals(new HashSet<String>(images.subList(0, 9)), new HashSet<String>(shown));
		for (String path : shown) {
			ImageView thumb = (ImageView) grid.findViewWithTag(path);
			Bitmap bitmap = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
			// Each thumbnail is scaled to its tile's width and still shows its source's centre
			// colour.
			assertEquals(grid.findViewWithTag(path + "pic_relative").getLayoutParams().width, bitmap.getWidth());
			assertColor(centre(path), centre(bitmap));
		}

		grid.findViewWithTag(shown.get(1)).performClick();
		PvShowActivity viewer = (PvShowActivity) ModuleHost.launch(screen);
		// The viewer counts from one: tile 1 of nine shows 2/9.
		assertEquals("2/9", text(viewer, "text"));

		// Deleting the first tile shifts the rest up and brings back the add tile, since fewer
		// than nine remain.
		grid.findViewWithTag(shown.get(0) + "pic_delete").performClick();
		assertEquals(shown.subList(1, 9), tiles(screen));
		assertNotNull(grid.findViewWithTag("imageAddBtn"));
		view(screen, "finishBtn").performClick();
		ModuleHost.giveResult(page, screen);
		assertEquals(8, call.lastSuccess().getJSONArray("files").length());
	}

	@Test
	public void pickerCopesWithNoStorageUnlistableFolderUpperCaseAndCameraLimitOrCancel() throws Exception {
		ResultShowActivity screen = open("{}");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		((ViewGroup) grid(screen).findViewWithTag("imageAddBtn")).getChildAt(0).performClick();
		view(ModuleHost.launch(screen), "id_bottom_ly").performClick(); // no popup yet: nothing happens
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = Environment.getExternalStorageDirectory();
		// Dates 2 and 1 place these after all of setUp's images; the file under gone is never
		// created.
		media.add(new File(root, "gone/x.jpg"), "image/jpeg", 2);
		media.add(ModuleHost.image(new File(root, "DCIM/U/UP.JPG"), 40, 30, Color.RED), "image/jpeg", 1);
		PicSelectActivity picker = picker(screen);
		view(picker, "id_bottom_ly").performClick();
		ListView dirs = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(UZResourcesIDFinder.getResIdID("id_list_dir"));
		// Opening the folder list with these entries present must not fail; its fifth row counts
		// one image.
		assertEquals("1张", ((TextView) item(dirs.getAdapter().getView(4, null, dirs), "id_dir_item_count")).getText().toString());

		tap(picker, 1, 2, 3, 4, 5, 6, 7, 8, 9);
		// With nine already selected, the camera tile is refused with the limit toast and starts
		// no activity.
		item(tile(picker, 0), "id_item_image").performClick();
		assertNull(shadowOf(picker).getNextStartedActivityForResult());
		assertEquals("只能选择9张图片", ShadowToast.getTextOfLatestToast());
		// Unselecting position 9 drops the count to eight, so the camera may open; cancelling it
		// adds nothing, and the result is images 0 to 7.
		tap(picker, 9);
		item(tile(picker, 0), "id_item_image").performClick();
		ModuleHost.answer(picker, shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		view(picker, "nextStep").performClick();
		assertEquals(images.subList(0, 8), shadowOf(picker).getResultIntent().getStringArrayListExtra("result"));
	}
}
