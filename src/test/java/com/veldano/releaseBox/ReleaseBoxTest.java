/*
 * Drives the ReleaseBox module through a host page under Robolectric, checking the editor, form
 * rows, emoji panel, bottom nav, image picker and the JSON each call sends back. Each test starts
 * from setUp's fresh media provider, mounted storage, page and loaded module. It calls open with
 * ARGS or a variant of it, then finds views by resource name, tag or label text and clicks them.
 * Results are read from the Call that open or value returns, through lastSuccess, so open must run
 * before publish or back is pressed. Background work is awaited with waitFor or idle before any
 * assertion.
 */
package com.veldano.releaseBox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.veldano.csalbum.MyAdapter;
import com.veldano.csalbum.PicSelectActivity;

import host.MediaProvider;
import host.ModuleHost;
import host.ModuleHost.Call;
import host.ModuleHost.Page;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReleaseBoxTest {

	/** The README's example call. */
	static final String ARGS = "{\"title\":\"发布\",\"inputUI\":{\"fontSize\":16,\"fontColor\":\"#333333\"},\"placeholder\":\"说点什么...\",\"navBottomUI\":{\"rect\":{\"h\":50},\"isSplit\":true,\"navBtns\":[{\"bg\":\"widget://res/nav_pic.png\",\"type\":0},{\"bg\":\"widget://res/nav_emoji.png\",\"type\":1},{\"bg\":\"widget://res/nav_keys.png\",\"type\":2}]},\"emoticonUI\":{\"emoticonJsonPath\":\"widget://res/emoticon.json\"},\"checkBox\":{\"rect\":{\"h\":30},\"type\":0},\"checkboxTitle\":\"同步到书评\",\"jsonPath\":\"widget://res/form.json\",\"showAlbum\":false,\"textLimit\":200}";

	/**
	 * Media store the picker reads; images added here before the picker opens are the ones it
	 * lists.
	 */
	private MediaProvider media;
	private Page page;
	private ReleaseBox module;
	/**
	 * Call from the latest open; publish, back and the refusals all answer through it, so
	 * assertions read its last success.
	 */
	private Call opened;

	@Before
	public void setUp() throws Exception {
		// Registered before the module loads, so any media query the module makes already reaches
		// this provider.
		media = MediaProvider.register();
		// Storage starts mounted; the picker test unmounts it itself to reach the no-storage path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		page = ModuleHost.show();
		module = ModuleHost.load(page, ReleaseBox.class);
	}

	private void open(String args) throws Exception {
		opened = ModuleHost.call(module, "open", args);
	}

	private View view(String id) {
		return page.findViewById(UZResourcesIDFinder.getResIdID(id));
	}

	private EditText input() {
		// Found by tag across the whole window rather than by id, so it still finds the input
		// after a second open moves it into the new editor.
		return (EditText) page.getWindow().getDecorView().findViewWithTag("mMyEditText");
	}

	/** The form row whose label is text. */
	private View row(String text) {
		ArrayList<View> found = new ArrayList<View>();
		// Searches only VLinear, the form container, so matching text elsewhere on the page is
		// ignored; the label's parent is the clickable row, and a missing label throws
		// IndexOutOfBoundsException.
		view("VLinear").findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return (View) found.get(0).getParent();
	}

	private static String shown(View row) {
		// btnContent shows the value the user confirmed; it stays empty while a dialog refuses the
		// input.
		return ((TextView) row.findViewById(UZResourcesIDFinder.getResIdID("btnContent"))).getText().toString();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Types text into the textField row's dialog and presses OK; returns the dialog. */
	private AlertDialog type(String label, String text) {
		row(label).performClick();
		// The row's click opens an AlertDialog; it is returned whether still open or closed, so
		// callers can check whether alertSure accepted the text.
		AlertDialog d = dialog();
		((EditText) d.findViewById(UZResourcesIDFinder.getResIdID("alertEdit"))).setText(text);
		d.findViewById(UZResourcesIDFinder.getResIdID("alertSure")).performClick();
		return d;
	}

	/** A button of the bottom nav (id 1004, split lines between): 0 picker, 1 emoji panel, 2 keyboard. */
	private View nav(int i) {
		// Children alternate button, split line, button, so button i sits at child 2 * i: children
		// 0, 2 and 4 for the three buttons.
		return ((ViewGroup) page.findViewById(1004)).getChildAt(2 * i);
	}

	/** Picks a new image through the picker that the first nav button opens. */
	private void pickImage(String name) throws Exception {
		// The image is written under the page's files dir and dated now, which is later than any
		// other image these tests add, so it is the newest.
		final File file = ModuleHost.image(new File(page.getFilesDir(), "dcim/" + name), 300, 200, Color.RED);
		media.add(file, "image/jpeg", System.currentTimeMillis());
		nav(0).performClick();
		PicSelectActivity picker = (PicSelectActivity) ModuleHost.launch(page);
		final GridView grid = (GridView) picker.findViewById(UZResourcesIDFinder.getResIdID("id_gridView"));
		ModuleHost.waitFor(() -> grid.getAdapter() != null);
		// Position 0 is the camera tile, so position 1 is the newest image, the one just added.
		grid.getAdapter().getView(1, null, grid).findViewById(UZResourcesIDFinder.getResIdID("id_item_select")).performClick();
		picker.findViewById(UZResourcesIDFinder.getResIdID("nextStep")).performClick();
		// Hands the picker's result back to the editor page, which then adds a tile tagged with
		// the path plus pic_relative.
		ModuleHost.giveResult(page, picker);
		final View tile = page.getWindow().getDecorView().findViewWithTag(file.getPath() + "pic_relative");
		// The tile shows once its compressed copy is saved.
		ModuleHost.waitFor(() -> tile.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, tile.getVisibility());
	}

	private View text(String text) {
		ArrayList<View> found = new ArrayList<View>();
		page.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	private void publish() {
		view("nextStep").performClick();
		// Runs queued main-thread work so the toast or the call's success exists before the test
		// reads it.
		ModuleHost.idle();
	}

	/** ARGS with a repost block whose head image is base/repost.png. */
	private static String repost(String base) {
		// Drops ARGS's closing brace and appends a rePostBox object before closing it again, so
		// the result is still one JSON object.
		return ARGS.substring(0, ARGS.length() - 1) + ",\"rePostBox\":{\"headImage\":\"" + base + "/repost.png\",\"title\":\"Tom\",\"extraTitle\":\"10:30\",\"content\":\"看这个\"}}";
	}

	private static ImageView repostImage(Activity in) throws Exception {
		final ImageView img = (ImageView) in.findViewById(UZResourcesIDFinder.getResIdID("repost_img"));
		// The head image loads in the background; waitFor polls until the ImageView has a
		// drawable, and the assert fails the test if it never gets one.
		ModuleHost.waitFor(() -> img.getDrawable() != null);
		assertNotNull(img.getDrawable());
		return img;
	}

	@Test
	public void openShowsEditorFormAndNavAndBackAnswers() throws Exception {
		// A 40 by 40 red image is served to a second page's open, which downloads it and writes a
		// copy to the app's external cache.
		File head = ModuleHost.image(new File(System.getProperty("java.io.tmpdir"), "vrb/repost.png"), 40, 40, Color.RED);
		Page first = ModuleHost.show();
		ModuleHost.call(ModuleHost.load(first, ReleaseBox.class), "open", repost(ModuleHost.serve(head)));
		repostImage(first);
		// The cache path is taken from page, not first: both pages share the app's external cache
		// dir, so the copy first saved is the one page's open later finds.
		File cached = new File(page.getExternalCacheDir(), "booktasteCache/repost.png");
		assertArrayEquals(Files.readAllBytes(head.toPath()), Files.readAllBytes(cached.toPath()));
		// This open's server serves nothing: its head image comes from the cache.
		open(repost(ModuleHost.serve()));
		repostImage(page);
		assertEquals("发布", ((TextView) view("text")).getText().toString());
		assertEquals("说点什么...", input().getHint().toString());
		for (int i = 0; i < 3; i++) {
			assertNotNull(((ImageView) nav(i)).getDrawable());
		}
		assertEquals(3, ((ViewGroup) view("VLinear")).getChildCount());
		View emoji = page.getWindow().getDecorView().findViewWithTag("emojiRl");
		// Two categories of three: two pages between the blank ends, however often open ran.
		assertEquals(4, ((ViewPager) ((ViewGroup) ((ViewGroup) emoji).getChildAt(0)).getChildAt(0)).getAdapter().getCount());
		// The user taps into the text; Robolectric's Activity reports focus only when told.
		input().requestFocus();
		shadowOf(page).setCurrentFocus(input());
		nav(1).performClick();
		assertEquals(View.VISIBLE, emoji.getVisibility());
		nav(2).performClick();
		assertEquals(View.GONE, emoji.getVisibility());
		nav(0).performClick();
		assertTrue(ModuleHost.launch(page) instanceof PicSelectActivity);
		// Back answers the open call with ret set to back instead of publishing.
		view("backBtn").performClick();
		assertEquals("back", opened.lastSuccess().getString("ret"));
	}

	@Test
	public void openAgainMovesInputIntoTheNewEditor() throws Exception {
		// Two opens on one page; the second must carry the input over, or input() would return
		// null.
		open(ARGS);
		open(ARGS);
		assertNotNull(input());
	}

	@Test
	public void rowsWithoutAlertTypeOrRuleDoNotCrash() throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		// A row with only cellText has no alertType, so clicking it opens no dialog and throws
		// nothing.
		new ContentLayout(page, new JSONObject("{\"cellText\":\"备注\"}"), values, true).getChildAt(0).performClick();
		assertNull(ShadowDialog.getLatestDialog());
		// A textField row with no validation rule, added to the page's window so it can be found
		// by its label like a real row.
		page.window.addView(new ContentLayout(page, new JSONObject("{\"jsParamName\":\"note\",\"cellText\":\"附言\",\"alertType\":\"textField\"}"), values, true));
		ArrayList<View> found = new ArrayList<View>();
		page.window.findViewsWithText(found, "附言", View.FIND_VIEWS_WITH_TEXT);
		((View) found.get(0).getParent()).performClick();
		AlertDialog d = dialog();
		((EditText) d.findViewById(UZResourcesIDFinder.getResIdID("alertEdit"))).setText("any text");
		d.findViewById(UZResourcesIDFinder.getResIdID("alertSure")).performClick();
		assertFalse(d.isShowing());
		// With no rule any text is accepted: the dialog closes and the value lands in the shared
		// map under the row's jsParamName, note.
		assertEquals("any text", values.get("note"));
	}

	@Test
	public void showAlbumOpensPickerAtOnce() throws Exception {
		open(ARGS.replace("\"showAlbum\":false", "\"showAlbum\":true"));
		assertTrue(ModuleHost.launch(page) instanceof PicSelectActivity);
	}

	@Test
	public void formRowsFillRowsAndPublishedList() throws Exception {
		open(ARGS);
		int accent = Color.parseColor("#f0aa54");
		// 书名 and 类型 draw their labels in the accent colour; the refusal test shows they are the
		// rows publish requires, while 价格 keeps another colour.
		assertEquals(accent, ((TextView) row("书名").findViewById(UZResourcesIDFinder.getResIdID("btnName"))).getCurrentTextColor());
		assertEquals(accent, ((TextView) row("类型").findViewById(UZResourcesIDFinder.getResIdID("btnName"))).getCurrentTextColor());
		assertFalse(accent == ((TextView) row("价格").findViewById(UZResourcesIDFinder.getResIdID("btnName"))).getCurrentTextColor());

		// 12.345 fails the price row's rule, so sure keeps the dialog open, shows errMsg and
		// leaves the row empty; 12.5 then passes and closes it.
		AlertDialog d = type("价格", "12.345");
		assertTrue(d.isShowing());
		assertEquals(View.VISIBLE, d.getWindow().getDecorView().findViewWithTag("errMsg").getVisibility());
		assertEquals("", shown(row("价格")));
		((EditText) d.findViewById(UZResourcesIDFinder.getResIdID("alertEdit"))).setText("12.5");
		d.findViewById(UZResourcesIDFinder.getResIdID("alertSure")).performClick();
		assertFalse(d.isShowing());
		assertEquals("12.5", shown(row("价格")));
		type("书名", "红楼梦");
		row("类型").performClick();
		// Choosing the third item shows its text in the row, while list records the value 3 for
		// bookType.
		shadowOf(dialog()).clickOnItem(2);
		assertEquals("文学艺术", shown(row("类型")));
		row("购买日期").performClick();
		d = dialog();
		((DatePicker) d.findViewById(UZResourcesIDFinder.getResIdID("date_picker"))).updateDate(2024, 0, 5);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle lets the positive button's posted work update the row before it is read.
		ModuleHost.idle();
		row("交易时间").performClick();
		d = dialog();
		((DatePicker) d.findViewById(UZResourcesIDFinder.getResIdID("date_picker"))).updateDate(2024, 11, 31);
		TimePicker time = (TimePicker) d.findViewById(UZResourcesIDFinder.getResIdID("time_picker"));
		time.setHour(9);
		time.setMinute(0);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ModuleHost.idle();
		assertEquals("2024-12-31 09:00", shown(row("交易时间")));
		// Reopened, the picker shows the confirmed time: 09:00, then 14:00 kept when confirmed unchanged.
		for (int hour : new int[] { 9, 14 }) {
			row("交易时间").performClick();
			d = dialog();
			time = (TimePicker) d.findViewById(UZResourcesIDFinder.getResIdID("time_picker"));
			assertEquals(hour, (int) time.getHour());
			assertEquals(0, (int) time.getMinute());
			time.setHour(14);
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ModuleHost.idle();
		}
		assertEquals("2024-12-31 14:00", shown(row("交易时间")));
		((SeekBar) view("bar1")).setProgress(9);
		// Clicked once, the checkbox makes isChecked true in the result.
		text("同步到书评").performClick();
		pickImage("book.jpg");
		input().setText("好书");
		publish();

		JSONObject ret = opened.lastSuccess();
		assertEquals("好书", ret.getString("val"));
		assertTrue(ret.getBoolean("isChecked"));
		JSONObject file = ret.getJSONArray("files").getJSONObject(0);
		assertTrue(new File(file.getString("path")).isFile());
		assertTrue(new File(file.getString("thumbPath")).isFile());
		JSONObject list = ret.getJSONObject("list");
		// Keys alternate with their expected values; the length check afterwards shows list holds
		// exactly these six entries.
		String[] expected = { "bookName", "红楼梦", "price", "12.5", "bookType", "3", "buyDate", "2024-01-05", "meetTime", "2024-12-31 14:00", "quality", "9" };
		for (int i = 0; i < expected.length; i += 2) {
			assertEquals(expected[i + 1], list.getString(expected[i]));
		}
		assertEquals(expected.length / 2, list.length());
		((SeekBar) view("bar1")).setProgress(1);
		publish();
		assertEquals("1", opened.lastSuccess().getJSONObject("list").getString("quality"));
	}

	@Test
	public void publishRefusesEmptyRequiredNoImageAndLongText() throws Exception {
		open(ARGS);
		// Checks run in a fixed order: empty required rows, then a missing image, then text over
		// textLimit; each publish stops at the first failure and shows its toast.
		publish();
		assertEquals("请将橙色信息填写完整", ShadowToast.getTextOfLatestToast());
		type("书名", "红楼梦");
		row("类型").performClick();
		shadowOf(dialog()).clickOnItem(0);
		publish();
		assertEquals("请上传图片", ShadowToast.getTextOfLatestToast());
		pickImage("long.jpg");
		// 201 copies of a, one more than ARGS's textLimit of 200.
		input().setText(new String(new char[201]).replace('\0', 'a'));
		publish();
		assertEquals("字符数不能超过200", ShadowToast.getTextOfLatestToast());
		assertTrue(opened.interrupted);
		// None of the three refused publishes answered the call with a success.
		assertTrue(opened.successes.isEmpty());
	}

	@Test
	public void valueSetsTextOrReturnsTextFilesAndCheckbox() throws Exception {
		open(ARGS);
		// With msg, value writes the text into the input; with an empty object it instead reports
		// the text, files and checkbox state.
		ModuleHost.call(module, "value", "{\"msg\":\"你好\"}");
		assertEquals("你好", input().getText().toString());
		pickImage("value.jpg");
		JSONObject ret = ModuleHost.call(module, "value", "{}").lastSuccess();
		assertEquals("你好", ret.getString("val"));
		assertEquals(1, ret.getJSONArray("files").length());
		// The checkbox is never clicked in this test, so isChecked is false.
		assertFalse(ret.getBoolean("isChecked"));
	}

	@Test
	public void plainEditorPublishesWithoutImageOrAnEarlierFormsValues() throws Exception {
		// Another page opens with the form first; this page's later open without jsonPath must not
		// carry that form's values into its result.
		ModuleHost.call(ModuleHost.load(ModuleHost.show(), ReleaseBox.class), "open", ARGS);
		open(ARGS.replace("\"jsonPath\":\"widget://res/form.json\",", ""));
		input().setText("好书");
		publish();
		JSONObject ret = opened.lastSuccess();
		assertEquals("好书", ret.getString("val"));
		// With no image picked, files comes back as an empty string, and with no form there is no
		// list key.
		assertEquals("", ret.getString("files"));
		assertFalse(ret.has("list"));
	}

	@Test
	public void pickerCopesWithNoStorageUnlistableFolderUpperCaseFirstPhotoAndCameraCancel() throws Exception {
		open(ARGS);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		nav(0).performClick();
		ModuleHost.launch(page).findViewById(UZResourcesIDFinder.getResIdID("id_bottom_ly")).performClick(); // no popup yet: nothing happens
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		media.add(new File("/gone/x.jpg"), "image/jpeg", 0);
		// Two entries: one at /gone, which the test never creates, and an upper-case .JPG with the
		// newer date, so the latter sits at grid position 1.
		media.add(ModuleHost.image(new File(page.getFilesDir(), "up/P1.JPG"), 60, 40, Color.BLUE), "image/jpeg", 1);
		nav(0).performClick();
		PicSelectActivity picker = (PicSelectActivity) ModuleHost.launch(page);
		final GridView grid = (GridView) picker.findViewById(UZResourcesIDFinder.getResIdID("id_gridView"));
		ModuleHost.waitFor(() -> grid.getAdapter() != null);
		// A one-item MyAdapter around position 1's path renders that image alone; a bitmap 60 wide
		// shows the upper-case extension still decodes.
		View first = new MyAdapter(picker, java.util.Arrays.asList((String) grid.getAdapter().getItem(1)), UZResourcesIDFinder.getResLayoutID("re_grid_item"), "", picker, "").getView(0, null, grid);
		assertEquals(60, ((android.graphics.drawable.BitmapDrawable) ((ImageView) first.findViewById(UZResourcesIDFinder.getResIdID("id_item_image"))).getDrawable()).getBitmap().getWidth());
		grid.getAdapter().getView(0, null, grid).findViewById(UZResourcesIDFinder.getResIdID("id_item_image")).performClick();
		// Position 0 is the camera tile; a cancelled capture leaves MyAdapter's static selection
		// empty.
		ModuleHost.answer(picker, shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(MyAdapter.mSelectedImage.isEmpty());
	}
}
