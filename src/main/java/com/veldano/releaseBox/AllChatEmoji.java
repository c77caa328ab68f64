/*
 * Plain holder for a map from string key to a ChatEmoji list and a separate string list, each
 * starting empty and replaced wholesale by its setter.
 */
package com.veldano.releaseBox;

import com.my.releaseBox.ChatEmoji;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllChatEmoji {
	private Map<String,List<ChatEmoji>> allce = new HashMap<>();
	private List<String> classify = new ArrayList<>();
	public Map<String,List<ChatEmoji>> getAllce() {
		return allce;
	}
	public void setAllce(Map<String,List<ChatEmoji>> allce) {
		this.allce = allce;
	}
	public List<String> getClassify() {
		return classify;
	}
	public void setClassify(List<String> classify) {
		this.classify = classify;
	}
	
}
