/*
 * Checks CopyContent's paste call. It puts the trimmed value on the clipboard and reports status
 * true, and when value is missing it fails with code 1 and leaves the clipboard untouched.
 */
package com.torrinor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import host.ModuleHost;
import host.ModuleHost.Call;
import host.ModuleHost.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CopyContentTest {

	@Test
	public void pasteCopiesTrimmedValue() throws Exception {
		Page page = ModuleHost.show();
		Call call = ModuleHost.call(ModuleHost.load(page, CopyContent.class), "paste", "{\"value\":\" hello \"}");
		ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
		// " hello " is trimmed before it is copied.
		assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertTrue(call.lastSuccess().getBoolean("status"));
	}

	@Test
	public void pasteWithoutValueGivesCodeOneAndKeepsClipboard() throws Exception {
		Page page = ModuleHost.show();
		ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
		// An existing clip is set first so the test can show that the failed call leaves it in
		// place.
		clipboard.setPrimaryClip(ClipData.newPlainText(null, "before"));
		Call call = ModuleHost.call(ModuleHost.load(page, CopyContent.class), "paste", "{}");
		assertEquals(1, call.errors.get(0).getInt("code"));
		assertTrue(call.successes.isEmpty());
		assertEquals("before", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
