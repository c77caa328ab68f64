/*
 * Plain data holder for one emoji cell; id is boxed so it stays null until setId runs, which
 * FaceAdapter renders as an empty cell.
 */
package com.my.releaseBox;

/**
 * 一个表情。id 是表情图片的 drawable id，空白格为 null；删除格的 id 是 face_del_icon。
 */
public class ChatEmoji {
	private Integer id;
	private String character;
	private String faceName;
	private String classify;

	public Integer getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCharacter() {
		return character;
	}

	public void setCharacter(String character) {
		this.character = character;
	}

	public String getFaceName() {
		return faceName;
	}

	public void setFaceName(String faceName) {
		this.faceName = faceName;
	}

	public void setClassify(String classify) {
		this.classify = classify;
	}
}
