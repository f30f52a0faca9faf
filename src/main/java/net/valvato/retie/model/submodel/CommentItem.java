/*
 * Turns one comment record from a JSON feed into a serializable model whose content is ready for
 * HTML-style display. parseJson copies the plain fields and keeps the raw text in the
 * original-content field. It then rewrites the display content when the type is 2 or a quote is
 * attached. It also builds an extras line, either from tips or from the list of users who dug the
 * comment, and after parsing the setters and dig counters let callers adjust the object locally.
 */
package net.valvato.retie.model.submodel;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentItem implements Serializable {

	private static final long serialVersionUID = 6672592890448150405L;

	private int mCommentId;
	/**
	 * Display text, equal to the original text unless parseJson adds a nickname prefix or quote
	 * markup.
	 */
	private String mCommentContent;
	/**
	 * Raw commentContent from the JSON, kept so the display text can be rebuilt without stacking
	 * prefixes.
	 */
	private String mOrgCommentContent;
	private String mCommentUser;
	private long mCommentTimestamp;
	private int mCommentDigs;
	/**
	 * Built from the first element of the quote array with only a few fields filled; null when
	 * there is no quote.
	 */
	private CommentItem mQuote;
	private boolean isDigged;
	
	private boolean isMine = false;
	private String mAvatar;
	private int mAId;
	private String mSubject;
	private int mType;
	private String mExtras;
	private String mNickname;
	/**
	 * The extra string passed to parseJson, stored as given.
	 */
	private String mExt;
	/**
	 * Not read from JSON; only setReplyCommentId fills it.
	 */
	private int mReplyCommentId;
	private String mTips;
	private String mQuoteUser;
	
	/**
	 * Returns null for null input; text that is not a JSON object makes the JSONObject constructor
	 * throw JSONException.
	 */
	public static CommentItem parseJson(String jsonString, String extra) throws JSONException {
		CommentItem item = null;
		if (jsonString != null) {
			JSONObject obj = new JSONObject(jsonString);
			item = parseJson(obj, extra);
		}
		return item;
	}

	public static CommentItem parseJson(JSONObject json, String extra) throws JSONException {
		CommentItem item = null;
		if (json != null) {
			item = new CommentItem();
			item.mExt = extra;
			// Every key is optional, and missing ones fall back to 0 or an empty string.
			item.mCommentId = json.optInt("commentId", 0);
			item.mOrgCommentContent = json.optString("commentContent", "");
			item.mCommentContent = item.mOrgCommentContent;
			item.mCommentUser = json.optString("commentUser", "");
			item.mCommentTimestamp = json.optLong("commentTimestamp",0);
			item.mCommentDigs = json.optInt("commentDigs", 0);
			// Only the value 1 counts as dug; any other number or a missing key gives false.
			item.isDigged = json.optInt("digged",0) == 1;

			item.mAvatar = json.optString("qLogo","");
			item.mAId = json.optInt("aId", 0);
			item.mSubject =json.optString("subject","");
			item.mType = json.optInt("type", 0);
			item.mNickname = json.optString("nickname","");
			item.mTips = json.optString("tips","");
			item.mQuoteUser = json.optString("quoteuser","");
			// type 2: prefix the content with the nickname
			if (2 == item.mType ) {
				StringBuilder sb0 = new StringBuilder();
				sb0.append("<font color=#000000>").append(item.mNickname).append(":").append("</font>");
				sb0.append(item.mCommentContent);
				item.mCommentContent = sb0.toString();
			}
			// Only the first quote is used, and any further entries are ignored.
			JSONArray quoteList = json.optJSONArray("quote");
			if( quoteList != null && quoteList.length() > 0){
				JSONObject obj = quoteList.getJSONObject(0);
				if(obj  != null ){
					item.mQuote = new CommentItem(); 
					item.mQuote.mCommentId = obj.optInt("commentId", 0);
					item.mQuote.mCommentUser = obj.optString("commentUser", "");
					item.mQuote.mOrgCommentContent = obj.optString("commentContent", "");
					item.mQuote.mCommentTimestamp = obj.optLong("commentTimestamp",0);
					item.mQuote.mCommentDigs = json.optInt("commentDigs", 0);
					item.mQuote.isDigged = json.optInt("digged",0) == 1;
					item.mQuote.mQuoteUser = json.optString("quoteuser","");
					// Starts over from the original text, so the type 2 nickname prefix added
					// above is not doubled. Example: nickname ann, content hi, and a quote by bob
					// saying yo give the nickname prefix, hi, a coloured || separator, a bold
					// @bob:, then yo in its own colour.
					StringBuilder sb = new StringBuilder();
					if (2 == item.mType ) {
						sb.append("<font color=#000000>").append(item.mNickname).append(":").append("</font>");
					}
					sb.append(item.mOrgCommentContent);
					sb.append(" <font color=#009ec5>||</font> ");
					sb.append("<font color=#3e3e3e><b>@").append(item.mQuote.mCommentUser).append(":</></font>");
					sb.append("<font color=#8a8a8a>").append(item.mQuote.mOrgCommentContent).append("</font>");
					item.mCommentContent = sb.toString();

				}
			}
			// A non-empty tips value becomes the extras line as is; only when tips is empty is one
			// built from digUsers.
			if( "".equals(item.mTips) ){ 
				JSONArray digUsersList = json.optJSONArray("digUsers");
				// With no digUsers array, or an empty one, extras stays null.
				if(digUsersList != null && digUsersList.length() > 0){
					int digsLength = digUsersList.length();
					StringBuilder sb = new StringBuilder();
					sb.append("<font color=#000000>");
					if( 1 == digsLength){
						String digUser1 = digUsersList.getString(0);
						sb.append(digUser1).append("</font>");
					} else if( 2 == digsLength ){
						String digUser1 = digUsersList.getString(0);
						String digUser2 = digUsersList.getString(1);
						sb.append(digUser1+","+digUser2).append("</font>");
					} else if( 3 == digsLength ){
						String digUser1 = digUsersList.getString(0);
						String digUser2 = digUsersList.getString(1);
						sb.append(digUser1+","+digUser2).append("</font>");
						sb.append("等");
					}
					// Type 5 takes one fixed ending and every other type takes the other.
					if( 5  == item.mType){
						sb.append("也顶了我的话题");
					} else{
						sb.append("也顶了我的评论");
					}
					item.mExtras = sb.toString();
				}
			} else {
				item.mExtras = item.mTips;
			}
		}
		return item;
	}

	public int getCommentId() {
		return mCommentId;
	}

	public String getCommentContent() {
		return mCommentContent;
	}

	public String getOrgCommentContent() {
		return mOrgCommentContent;
	}
	
	public String getCommentUser() {
		return mCommentUser;
	}

	public long getCommentTimestamp() {
		return mCommentTimestamp;
	}

	public int getCommentDigs() {
		return mCommentDigs;
	}
	/**
	 * Changes only the local count by one; the digged flag is set separately through setDigged.
	 */
	public void addDig() {
		mCommentDigs++;
	}
	
	public void minusDig() {
		mCommentDigs--;
	}
	
	public boolean isDigged() {
		return isDigged;
	}

	public void setCommentId(int commentId) {
		this.mCommentId = commentId;
	}

	/**
	 * Setting one content field leaves the other unchanged.
	 */
	public void setCommentContent(String commentContent) {
		this.mCommentContent = commentContent;
	}
	public void setOrgCommentContent(String commentContent) {
		this.mOrgCommentContent = commentContent;
	}
	public void setCommentUser(String commentUser) {
		this.mCommentUser = commentUser;
	}

	public void setCommentTimestamp(long commentTimestamp) {
		this.mCommentTimestamp = commentTimestamp;
	}

	public void setCommentDigs(int commentDigs) {
		this.mCommentDigs = commentDigs;
	}

	public void setDigged(boolean isDigged) {
		this.isDigged = isDigged;
	}

	public void setMine(boolean isMine) {
		this.isMine = isMine;
	}

	public boolean getMine() {
		return isMine;
	}

	public String getAvatar() {
		return mAvatar;
	}

	public void setAvatar(String avatar) {
		this.mAvatar = avatar;
	}

	public int getAId() {
		return mAId;
	}

	public void setAId(int aId) {
		this.mAId = aId;
	}

	public String getSubject() {
		return mSubject;
	}

	public void setSubject(String subject) {
		this.mSubject = subject;
	}

	public String getExtras() {
		return mExtras;
	}

	public void setExtras(String extras) {
		this.mExtras = extras;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}
	public String getNickname() {
		return mNickname;
	}

	public String getExt() {
		return mExt;
	}

	public void setReplyCommentId(int replyCommentId) {
		mReplyCommentId = replyCommentId;
	}
	
	public int getReplyCommentId() {
		return mReplyCommentId;
	}

	public String getQuoteUser() {
		return mQuoteUser;
	}

}
