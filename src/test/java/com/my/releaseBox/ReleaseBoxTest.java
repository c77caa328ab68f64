/*
 * Drives the ReleaseBox module under Robolectric through ModuleHost. Each test shows a page, loads
 * the module, calls its init with ARGS plus an optional extra, and then checks the view tree, the
 * emoji panel, the picture picker activity or the results of value calls. The helpers share the
 * page, box, rl and emojiRl fields that init sets, so init must run before nav, input, find or
 * focus. Views are found by tag, by resource name through UZResourcesIDFinder, or by walking the
 * tree with all. The depth-first order of that walk decides which nav button index means which
 * action.
 */
package com.my.releaseBox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.*;

import com.my.csalbum.MyAdapter;
import com.my.csalbum.PicSelectActivity;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import host.MediaProvider;
import host.ModuleHost;
import host.ModuleHost.Call;
import host.ModuleHost.Page;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReleaseBoxTest {

	/**
	 * ARGS has no closing brace, so an extra such as CHECK can be added before the caller appends
	 * "}". The rect is in dp: y 40 and h 300 come out as 40 and 300 pixels at default density, and
	 * as 80 and 600 at xhdpi. The nav buttons are listed as types 0, 1 and 2, and the tests use
	 * them to open the picker, toggle the emoji panel and toggle the keyboard.
	 */
	static final String ARGS = "{\"rect\":{\"x\":0,\"y\":40,\"w\":320,\"h\":300},\"inputUI\":{\"fontSize\":16,\"fontColor\":\"#333333\",\"placeholder\":\"说点什么...\"},"
			+ "\"navBottomUI\":{\"rect\":{\"h\":50},\"isSplit\":true,\"navBtns\":[{\"bg\":\"widget://res/nav_pic.png\",\"type\":0},{\"bg\":\"widget://res/nav_emoji.png\",\"type\":1},{\"bg\":\"widget://res/nav_keys.png\",\"type\":2}]},"
			+ "\"emoticonUI\":{\"emoticonJsonPath\":\"widget://res/emoticon.json\"},\"bgColor\":\"#FFFFFF\"";
	/**
	 * Starts with a comma so it can follow ARGS directly. It adds the checkbox whose title is
	 * asserted, and only with it does value report isForward.
	 */
	static final String CHECK = ",\"checkBox\":{\"rect\":{\"h\":30},\"type\":0,\"title\":\"同时转发\"}";

	Page page;
	ReleaseBox box;
	View rl, emojiRl;

	/**
	 * rl is always the window's first child. emojiRl is found by tag on the whole decor view, not
	 * inside rl.
	 */
	void init(String extra) throws Exception {
		page = ModuleHost.show();
		box = ModuleHost.load(page, ReleaseBox.class);
		ModuleHost.call(box, "init", ARGS + extra + "}");
		rl = page.window.getChildAt(0);
		emojiRl = page.getWindow().getDecorView().findViewWithTag("emojiRl");
	}

	/**
	 * Pre-order depth-first walk that appends matches to out and returns that same list. For a
	 * view that is not a ViewGroup the loop condition fails at once, so leaves end the recursion.
	 */
	static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v)) out.add(type.cast(v));
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
		return out;
	}

	<T extends View> T find(Class<T> type) {
		// Returns the first match in tree order and throws IndexOutOfBoundsException if there is
		// none.
		return all(rl, type, new ArrayList<T>()).get(0);
	}

	void nav(int type) {
		// The index is the button's position among MyImageView instances in tree order, which the
		// tests use as the nav type. idle runs the queued main-looper work so the click's effects
		// can be seen before the next assertion.
		all(rl, ReleaseBox.MyImageView.class, new ArrayList<ReleaseBox.MyImageView>()).get(type).performClick();
		ModuleHost.idle();
	}

	EditText input() {
		return (EditText) rl.findViewWithTag("mMyEditText");
	}

	/** The user taps into the text: it is the window's focused view (the shadow keeps its own record). */
	void focus() {
		input().requestFocus();
		shadowOf(page).setCurrentFocus(page.getWindow().getDecorView().findFocus());
	}

	View view(View in, String id) {
		// Ids are resolved by resource name at run time, so a renamed layout id breaks the lookup
		// rather than the build.
		return in.findViewById(UZResourcesIDFinder.getResIdID(id));
	}

	@Test
	public void initShowsInputNavCheckboxRepostAndHiddenPanel() throws Exception {
		// A 40×40 red image that only the first server in the loop serves.
		File head = ModuleHost.image(new File(System.getProperty("java.io.tmpdir"), "rb/head.png"), 40, 40, Color.RED);
		// The second init's server serves nothing: its head image comes from the cache.
		for (String base : new String[] { ModuleHost.serve(head), ModuleHost.serve() }) {
			init(CHECK + ",\"rePostBox\":{\"headImage\":\"" + base + "/head.png\",\"title\":\"Tom\",\"extraTitle\":\"10:30\",\"content\":\"看这个[smile][apple]\"}");
			final ImageView img = (ImageView) view(rl, "repost_img");
			// The head image loads asynchronously, so this polls until a drawable is set.
			ModuleHost.waitFor(() -> img.getDrawable() != null);
			assertNotNull(img.getDrawable());
			// The cache file is checked on both passes. The second server serves nothing, so the
			// second pass can only have taken the image from this file.
			assertTrue(new File(page.getExternalCacheDir(), "booktasteCache/head.png").isFile());
		}
		// These equal the rect's y and h because at default density one dp is one pixel.
		assertEquals(40, rl.getTop());
		assertEquals(300, rl.getHeight());
		assertEquals(16f, input().getTextSize(), 0);
		assertEquals(Color.parseColor("#333333"), input().getCurrentTextColor());
		assertEquals("说点什么...", input().getHint().toString());
		List<ReleaseBox.MyImageView> btns = all(rl, ReleaseBox.MyImageView.class, new ArrayList<ReleaseBox.MyImageView>());
		assertEquals(3, btns.size());
		for (ImageView b : btns) assertNotNull(((BitmapDrawable) b.getDrawable()).getBitmap());
		// isSplit is true in ARGS, and exactly two MyLineView instances are expected in the box.
		assertEquals(2, all(rl, ReleaseBox.MyLineView.class, new ArrayList<ReleaseBox.MyLineView>()).size());
		assertEquals("同时转发", find(CheckBox.class).getText().toString());
		assertEquals("Tom", ((TextView) view(rl, "nickname")).getText().toString());
		assertEquals("10:30", ((TextView) view(rl, "repostTime")).getText().toString());
		Spanned content = (Spanned) ((TextView) view(rl, "content")).getText();
		assertEquals(2, content.getSpans(0, content.length(), ImageSpan.class).length);
		// The emoji panel stays hidden until the emoji button is pressed.
		assertEquals(View.GONE, emojiRl.getVisibility());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void boxIsPlacedAndSizedInDp() throws Exception {
		init("");
		// xhdpi doubles the dp values: 40 becomes 80 and 300 becomes 600.
		assertEquals(80, rl.getTop());
		assertEquals(600, rl.getHeight());
	}

	@Test
	public void initAgainMovesInputIntoTheNewBox() throws Exception {
		init("");
		ModuleHost.call(box, "init", ARGS + "}");
		// The second init's box is window child 1, and the editor tagged mMyEditText must now be
		// inside it.
		assertNotNull(page.window.getChildAt(1).findViewWithTag("mMyEditText"));
	}

	/** The grid of the emoji page the pager shows. */
	GridView grid(ViewPager pager) {
		// Pager pages sit side by side, so the visible page's grid has a left edge of current item
		// × pager width. Returns null when nothing matches, which makes tap throw.
		for (GridView g : all(pager, GridView.class, new ArrayList<GridView>())) if (g.getLeft() == pager.getCurrentItem() * pager.getWidth()) return g;
		return null;
	}

	void tap(ViewPager pager, int cell) {
		// Clicks with a null view; the cell is passed as both position and id.
		grid(pager).performItemClick(null, cell, cell);
	}

	@Test
	public void emojiPanelJumpsToCategoryInsertsAtCursorDeletesAndHides() throws Exception {
		init("");
		init(""); // a second editor in the app gets the same pages, not the first one's again
		focus();
		nav(1);
		assertEquals(View.VISIBLE, emojiRl.getVisibility());
		ViewGroup panel = (ViewGroup) ((ViewGroup) emojiRl).getChildAt(0);
		ViewPager pager = (ViewPager) panel.getChildAt(0);
		ViewGroup dots = (ViewGroup) panel.getChildAt(1);
		assertEquals(4, pager.getAdapter().getCount()); // blank, Faces, Food, blank
		assertNotNull(((ImageView) grid(pager).getAdapter().getView(0, null, grid(pager))).getDrawable());
		// Category tabs are found by tag. The dot at the same index as the pager page is the only
		// one visible, so Food at page 2 shows dot 2 and hides dot 1.
		panel.findViewWithTag("Food").performClick();
		assertEquals(2, pager.getCurrentItem());
		assertEquals(View.VISIBLE, dots.getChildAt(2).getVisibility());
		assertEquals(View.GONE, dots.getChildAt(1).getVisibility());
		// Food cell 0 inserts [apple] into the empty text. The cursor is then moved to 0, and
		// Faces cell 0 inserts [smile] in front of it, giving [smile][apple].
		tap(pager, 0);
		input().setSelection(0);
		panel.findViewWithTag("Faces").performClick();
		tap(pager, 0);
		Spanned text = input().getText();
		assertEquals("[smile][apple]", text.toString());
		ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(2, spans.length);
		// One ImageSpan covers the whole seven-character code "[smile]".
		assertEquals(7, text.getSpanEnd(spans[0]) - text.getSpanStart(spans[0]));
		// Delete removes the full seven-character code before the cursor, not a single character.
		tap(pager, 20); // the delete cell, with the cursor after [smile]
		assertEquals("[apple]", input().getText().toString());
		// A second press on the emoji button hides the panel again.
		nav(1);
		assertEquals(View.GONE, emojiRl.getVisibility());
	}

	@Test
	public void keysButtonShowsAndHidesKeyboardAndClosesPanel() throws Exception {
		init("");
		focus();
		InputMethodManager imm = (InputMethodManager) page.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Focus alone does not bring up the soft keyboard.
		assertFalse(shadowOf(imm).isSoftInputVisible());
		nav(1);
		// The keyboard button shows the soft input and also closes the emoji panel that nav(1)
		// opened. Pressing it again hides the keyboard.
		nav(2);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		assertEquals(View.GONE, emojiRl.getVisibility());
		nav(2);
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	PicSelectActivity picker() throws Exception {
		// launch returns the activity the page started, here the picker opened by nav(0). Its grid
		// adapter is set asynchronously, so this waits for it.
		final PicSelectActivity picker = (PicSelectActivity) ModuleHost.launch(page);
		ModuleHost.waitFor(() -> ((GridView) view(picker.getWindow().getDecorView(), "id_gridView")).getAdapter() != null);
		return picker;
	}

	void pick(PicSelectActivity picker, int n) {
		GridView grid = (GridView) view(picker.getWindow().getDecorView(), "id_gridView");
		// Starts at position 1 because position 0's image starts another activity, as the camera
		// test below shows. mSelectedImage is static and may already hold paths from an earlier
		// pick, so those are skipped and the count only grows. getView with a null convertView
		// builds a fresh item whose select control is clicked.
		for (int i = 1; MyAdapter.mSelectedImage.size() < n; i++) {
			String path = (String) grid.getAdapter().getItem(i);
			if (!MyAdapter.mSelectedImage.contains(path)) view(grid.getAdapter().getView(i, null, grid), "id_item_select").performClick();
		}
		// nextStep ends the picker, and giveResult hands its result back to the page.
		view(picker.getWindow().getDecorView(), "nextStep").performClick();
		ModuleHost.giveResult(page, picker);
	}

	void shown(final ViewGroup tiles, final int n) throws Exception {
		// Waits until exactly n tiles are visible. An add tile is present as an extra child only
		// below nine: two images give three children with the add button, nine images give nine
		// children and no add button.
		ModuleHost.waitFor(() -> {
			int v = 0;
			for (int i = 0; i < tiles.getChildCount(); i++) if (tiles.getChildAt(i).getVisibility() == View.VISIBLE) v++;
			return v == n;
		});
		assertEquals(n + (n < 9 ? 1 : 0), tiles.getChildCount());
		assertEquals(n < 9, tiles.findViewWithTag("add_pic_button") != null);
	}

	@Test
	public void pickedImagesBecomeTilesWithDeletePreviewAndAddTileBelowNine() throws Exception {
		// External storage must be mounted before the picker lists anything. Ten images in
		// different shades of red are registered with the media provider.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MediaProvider media = MediaProvider.register();
		for (int i = 0; i < 10; i++) media.add(ModuleHost.image(new File(System.getProperty("java.io.tmpdir"), "rb/pic" + i + ".jpg"), 60, 40, Color.rgb(20 * i, 0, 0)), "image/jpeg", i);
		init("");
		nav(0);
		pick(picker(), 2);
		ViewGroup tiles = find(LineWrapLayout.class);
		shown(tiles, 2);
		// Each tile's first child is tagged with its image path, and the tile's delete control is
		// tagged with that path plus "pic_delete".
		String a = (String) ((ViewGroup) tiles.getChildAt(0)).getChildAt(0).getTag(), b = (String) ((ViewGroup) tiles.getChildAt(1)).getChildAt(0).getTag();
		// value with no text returns one files entry per tile, and both the path and thumbPath
		// files must exist.
		JSONArray files = ModuleHost.call(box, "value", "{}").lastSuccess().getJSONArray("files");
		assertEquals(2, files.length());
		for (int i = 0; i < 2; i++) {
			assertTrue(new File(files.getJSONObject(i).getString("thumbPath")).isFile());
			assertTrue(new File(files.getJSONObject(i).getString("path")).isFile());
		}
		// Tapping tile b opens a viewer whose counter reads 2/2, because b is the second of two
		// images.
		tiles.findViewWithTag(b).performClick();
		assertEquals("2/2", ((TextView) view(ModuleHost.launch(page).getWindow().getDecorView(), "text")).getText().toString());
		// After a is deleted, b and the add tile remain, giving two children.
		tiles.findViewWithTag(a + "pic_delete").performClick();
		assertEquals(2, tiles.getChildCount());
		((ViewGroup) tiles.findViewWithTag("add_pic_button")).getChildAt(0).performClick();
		PicSelectActivity again = picker();
		// The reopened picker has exactly b preselected, so the selection follows the remaining
		// tiles.
		assertEquals(java.util.Arrays.asList(b), MyAdapter.mSelectedImage);
		pick(again, 9);
		shown(tiles, 9);
		// With nine tiles there is no add tile. Deleting one brings it back.
		tiles.findViewWithTag(b + "pic_delete").performClick();
		assertNotNull(tiles.findViewWithTag("add_pic_button"));
	}

	@Test
	public void valueSetsTextOrReturnsItWithinLimit() throws Exception {
		init(CHECK);
		// A msg argument only sets the editor text and reports no success.
		assertTrue(ModuleHost.call(box, "value", "{\"msg\":\"[smile]你a\"}").successes.isEmpty());
		assertEquals("[smile]你a", input().getText().toString());
		Call over = ModuleHost.call(box, "value", "{\"textLimit\":6}"); // emoji 4 + 你 2 + a 1
		// Seven counted characters exceed a limit of 6, so the call is interrupted with a toast.
		// The limit-7 call below passes because the count is exactly 7.
		assertTrue(over.interrupted);
		assertTrue(over.successes.isEmpty());
		assertEquals("字符数不能超过6", ShadowToast.getTextOfLatestToast());
		JSONObject ret = ModuleHost.call(box, "value", "{\"textLimit\":7}").lastSuccess();
		assertEquals("[smile]你a", ret.getString("val"));
		// With no pictures, files comes back as an empty string rather than an array.
		assertEquals("", ret.getString("files"));
		assertFalse(ret.getBoolean("isForward"));
		// Checking the box turns isForward true in the next value result.
		find(CheckBox.class).performClick();
		assertTrue(ModuleHost.call(box, "value", "{}").lastSuccess().getBoolean("isForward"));
		// Without CHECK, the isForward key is absent from the result altogether.
		init("");
		assertFalse(ModuleHost.call(box, "value", "{}").lastSuccess().has("isForward"));
	}

	@Test
	public void pickerCopesWithNoStorageUnlistableFolderAndCameraCancel() throws Exception {
		init("");
		// Storage is unmounted before the picker opens, so tapping its bottom bar does nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		nav(0);
		view(ModuleHost.launch(page).getWindow().getDecorView(), "id_bottom_ly").performClick(); // no popup yet: nothing happens
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MediaProvider media = MediaProvider.register();
		// One entry points at a path that does not exist and the other at a real image, and the
		// picker must still open.
		media.add(new File("/gone/x.jpg"), "image/jpeg", 0);
		media.add(ModuleHost.image(new File(page.getFilesDir(), "up/p.jpg"), 60, 40, Color.BLUE), "image/jpeg", 1);
		nav(0);
		PicSelectActivity picker = picker();
		GridView grid = (GridView) view(picker.getWindow().getDecorView(), "id_gridView");
		// Cell 0's image starts an activity for result. Answering it with RESULT_CANCELED must
		// leave nothing selected.
		view(grid.getAdapter().getView(0, null, grid), "id_item_image").performClick();
		ModuleHost.answer(picker, shadowOf(picker).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
		assertTrue(MyAdapter.mSelectedImage.isEmpty());
	}
}
