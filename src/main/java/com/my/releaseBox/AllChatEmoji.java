/*
 * Holds emoji data grouped by category: a map from each category name to its emoji list, plus the
 * category names in order. FileUtils fills both, and FaceConversionUtil reads both.
 */
package com.my.releaseBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllChatEmoji {
    private Map<String, List<ChatEmoji>> allce= new HashMap<String, List<ChatEmoji>>();
    private List<String> classify=new ArrayList<String>()  ;
    
	public Map<String, List<ChatEmoji>> getAllce() {
		return allce;
	}
	public void setAllce(Map<String, List<ChatEmoji>> allce) {
		this.allce = allce;
	}
	public List<String> getClassify() {
		return classify;
	}
	public void setClassify(List<String> classify) {
		this.classify = classify;
	}
    
}
