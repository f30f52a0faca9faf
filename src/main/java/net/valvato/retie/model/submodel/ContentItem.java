/*
 * Holds one piece of post content (text, image, gif or video) with its value, source and display
 * size, built either directly or from JSON. Both paths give a size of 660 by 400 when none is
 * known.
 */
package net.valvato.retie.model.submodel;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentItem implements Serializable {

	private static final long serialVersionUID = -5047561138469265625L;

	public static final String ENTITY_TYPE_TEXT = "text";
	public static final String ENTITY_TYPE_IMAGE = "img";
	public static final String ENTITY_TYPE_GIF = "gif";
	public static final String ENTITY_TYPE_VIDEO = "video";
	
	private String mType;
	private String mValue;
	private String mSrc;
	private int mWidth;
	private int mHeight;
	
	public ContentItem() {
		
	}
	
	/**
	 * Callers pass one of the ENTITY_TYPE constants; the source stays null here, while parseJson
	 * sets an empty string.
	 */
	public ContentItem(String ENTITY_TYPE, String value) {
		this.mType = ENTITY_TYPE;
		this.mValue = value;
		mWidth = 660;
		mHeight = 400;
	}
	
	public static ContentItem parseJson(String string) throws JSONException {
		ContentItem content = null;
		if (string != null) {
			JSONObject obj = new JSONObject(string);
			content = parseJson(obj);
		}
		return content;
	}

	public static ContentItem parseJson(JSONObject json) {
		ContentItem content = null;
		if (json != null) {
			content = new ContentItem();
			
			// A missing type is read as text.
			content.mType = json.optString("type", ENTITY_TYPE_TEXT);
			content.mValue = json.optString("value","");
			content.mSrc = json.optString("src", "");
			content.mWidth = json.optInt("w", 660);
			// A width or height of 0 is also replaced by the default, so w=0 gives 660, just as a
			// missing w does.
			content.mWidth = content.mWidth != 0 ? content.mWidth : 660;
			content.mHeight = json.optInt("h", 400);
			content.mHeight = content.mHeight != 0 ? content.mHeight : 400;
		}
		return content;
	}

	public String getType() {
		return mType;
	}

	public String getValue() {
		return mValue;
	}

	public String getSrc() {
		return mSrc;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}
}
