/*
 * Robolectric tests that load StatusBar into a ModuleHost page and inspect the
 * HorizontalProgressBarWithNumber it puts in the page window; bar() also checks that there is
 * exactly one such child.
 */
package com.dorrobex.moduleDemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;

import host.ModuleHost;
import host.ModuleHost.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusBarTest {

	private Page page;
	private StatusBar module;

	@Before
	public void setUp() throws Exception {
		page = ModuleHost.show();
		module = ModuleHost.load(page, StatusBar.class);
	}

	private HorizontalProgressBarWithNumber bar() {
		assertEquals(1, page.window.getChildCount());
		return (HorizontalProgressBarWithNumber) page.window.getChildAt(0);
	}

	@Test
	public void initPutsHiddenBarIntoWindow() throws Exception {
		assertEquals(true, ModuleHost.call(module, "init", "{}").interrupted);
		assertEquals(View.GONE, bar().getVisibility());
	}

	@Test
	public void setProgressShowsRoundedValueAndCloseHidesAtZero() throws Exception {
		ModuleHost.call(module, "init", "{}");
		ModuleHost.call(module, "setProgress", "{\"progress\":\"42.5\"}");
		HorizontalProgressBarWithNumber bar = bar();
		assertEquals(View.VISIBLE, bar.getVisibility());
		// 42.5 is expected to show 42, and in the next test 99.6 is expected to show 100.
		assertEquals(42, bar.getProgress());
		ModuleHost.call(module, "close", "{}");
		// close must hide and reset the same bar instance rather than replace it.
		assertSame(bar, bar());
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(0, bar.getProgress());
	}

	@Test
	public void setProgressWithoutInitAddsTheBar() throws Exception {
		// close before init must leave the window empty, and setProgress alone must then add a
		// visible bar.
		ModuleHost.call(module, "close", "{}");
		assertEquals(0, page.window.getChildCount());
		ModuleHost.call(module, "setProgress", "{\"progress\":\"99.6\"}");
		assertEquals(View.VISIBLE, bar().getVisibility());
		assertEquals(100, bar().getProgress());
	}
}
