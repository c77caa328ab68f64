// Stand-in for the hybrid-app engine (not rebuilt here): one call from the page to a module.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The call's JSON arguments and its callbacks. Whoever made the call (the host, or a test) gets
 * each callback through {@link Callback}.
 */
public class UZModuleContext {

	public interface Callback {
		/** ok: success or error; ret and err as the module gave them; end: the call is over. */
		void onCallback(boolean ok, JSONObject ret, JSONObject err, boolean end);

		void onInterrupt();
	}

	private final JSONObject args;
	private final Callback callback;

	public UZModuleContext(JSONObject args, Callback callback) {
		this.args = args;
		this.callback = callback;
	}

	public String optString(String name) {
		return args.optString(name);
	}

	public int optInt(String name) {
		return args.optInt(name);
	}

	public boolean optBoolean(String name) {
		return args.optBoolean(name);
	}

	public boolean optBoolean(String name, boolean fallback) {
		return args.optBoolean(name, fallback);
	}

	public JSONObject optJSONObject(String name) {
		return args.optJSONObject(name);
	}

	public JSONArray optJSONArray(String name) {
		return args.optJSONArray(name);
	}

	public boolean isNull(String name) {
		return args.isNull(name);
	}

	public void success(JSONObject ret, boolean end) {
		callback.onCallback(true, ret, null, end);
	}

	public void error(JSONObject ret, JSONObject err, boolean end) {
		callback.onCallback(false, ret, err, end);
	}

	public void interrupt() {
		callback.onInterrupt();
	}
}
