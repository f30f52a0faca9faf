/*
 * Models one article entry. parseJson copies the scalar fields from a JSON object, collapses
 * repeated line breaks in the summary, and parses the embedded "lastComments" into CommentItem
 * objects. For image types it also fills up to three image URLs. The ext string comes from the
 * caller and is handed on to each comment. After parsing, the praise count, praised flag, channel
 * name, special flag, icon URL and sort value can still be changed through setters, and new
 * comments are pushed to the head of the comment list.
 */
package net.valvato.retie.model.submodel;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @function 文章项数据模型
 */
public class ArticleItem implements Serializable {

    private static final long serialVersionUID = -612175444921084641L;

    /**
     * Article layout kinds keyed by the integer aType. The value of TYPE_MULTI_IMAGE, 3, also
     * sizes the image array, and TYPE_MAX_COUNT (4) has no mapping back from an int.
     */
    public static enum ArticleType {
        TYPE_NONE_IMAGE(0x000),
        TYPE_LARGE_IMAGE(0x001),
        TYPE_SMALL_IMAGE(0x002),
        TYPE_MULTI_IMAGE(0x003),
        TYPE_MAX_COUNT(0x004);

        private int value = 0;

        private ArticleType(int value) {
            this.value = value;
        }

        /**
         * Maps an aType back to a constant, overloading the enum's built-in valueOf(String). Any
         * value outside 0 to 3, including 4 for TYPE_MAX_COUNT, gives null.
         */
        public static ArticleType valueOf(int value) {
            switch (value) {
            case 0x000:
                return TYPE_NONE_IMAGE;
            case 0x001:
                return TYPE_LARGE_IMAGE;
            case 0x002:
                return TYPE_SMALL_IMAGE;
            case 0x003:
                return TYPE_MULTI_IMAGE;
            default:
                return null;
            }
        }

        public int value() {
            return this.value;
        }
    }

    // 文章id
    private int mAId;

    // 文章类型
    private int mAType;

    // 频道id
    private int mCnId;

    // 站点id
    private int mSId;

    // 站点名称
    private String mSName;

    // 主题
    private String mSubject;

    // 摘要
    private String mSummary;

    // 发布日期
    private long mPosted;

    // 评论数
    private int mCommentNum;

    // 是否收藏
    private boolean isFavorite;
    // 赞数
    private int mPraises;
    // 是否赞过
    private boolean isPraised;

    // 图片列表
    private String[] mImages = new String[ArticleType.TYPE_MULTI_IMAGE.value];

    // 最新评论列表
    private ArrayList<CommentItem> mLatestComments = null;

    // ext
    private String mExt;

    // 频道名称
    private String mCnName;
    // 有专题底色推荐
    private boolean mASpecial;
    // 站点logo
    private String mIconUrl;
    // 作者
    private String mAuthor;
    // 作者头像
    private String mAuthorQLogo;
    // 排序值
    private int mSort;

    /**
     * Parses raw text into a JSONObject first, so malformed text throws JSONException; a null body
     * gives null.
     */
    public static ArticleItem parseJson(String responseBody, String ext)
            throws JSONException {
        ArticleItem article = null;
        if (responseBody != null) {
            JSONObject jObj = new JSONObject(responseBody);
            article = parseJson(jObj, ext);
        }
        return article;
    }

    /**
     * Does not throw: every key is read with an opt method, and errors in single comments or
     * images are caught and printed.
     */
    public static ArticleItem parseJson(JSONObject jObj, String ext) {
        ArticleItem article = null;
        if (jObj != null) {
            article = new ArticleItem();
            article.mExt = ext;
            article.mAId = jObj.optInt("aId", 0);
            article.mAType = jObj.optInt("aType", 0);
            article.mCnId = jObj.optInt("cnId", 0);
            article.mSId = jObj.optInt("sId", 0);
            article.mSName = jObj.optString("sName", "");
            article.mSubject = jObj.optString("subject", "");
            // Each run of CRLF pairs shrinks to one, so "a\r\n\r\n\r\nb" becomes "a\r\nb"; a lone
            // \n is left alone.
            article.mSummary = jObj.optString("summary", "")
                    .replaceAll("(\\r\\n)+", "\r\n");
            article.mPosted = jObj.optLong("posted");
            article.mCommentNum = jObj.optInt("commentNum", 0);
            // These flags are true only for exactly 1; any other number or a missing key gives
            // false.
            article.isFavorite = jObj.optInt("isfavorite", 0) == 1;
            article.mPraises = jObj.optInt("praises", 0);
            article.isPraised = jObj.optInt("isPraised", 0) == 1;

            // 获取频道名称
            article.mCnName = jObj.optString("cnName", "");
            // 获取是否有底色
            article.mASpecial = jObj.optInt("aSpecial", 0) == 1;
            // 获取站点logo
            article.mIconUrl = jObj.optString("iconURL", "");
            // 获取作者
            article.mAuthor = jObj.optString("author", "");
            // 获取作者头像
            article.mAuthorQLogo = jObj.optString("authorQlogo", "");

            // 预览评论
            article.mLatestComments = new ArrayList<CommentItem>();
            // The comment list is created empty just above, so parsed items never have a null
            // list, even when "lastComments" is missing.
            JSONArray jarray = jObj.optJSONArray("lastComments");
            if (jarray != null) {
                for (int i = 0; i < jarray.length(); i++) {
                    // A non-object entry is printed and skipped, so the list can be shorter than
                    // the array.
                    try {
                        JSONObject obj = jarray.getJSONObject(i);
                        CommentItem comment = CommentItem.parseJson(obj,
                                article.mExt);
                        article.mLatestComments.add(comment);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Images are read only for aType 1, 2 or 3; for 0 or an unknown type every slot stays
            // null.
            if (article.mAType == ArticleType.TYPE_MULTI_IMAGE.value()
                    || article.mAType == ArticleType.TYPE_LARGE_IMAGE.value()
                    || article.mAType == ArticleType.TYPE_SMALL_IMAGE.value()) {
                JSONArray images = jObj.optJSONArray("images");
                if (images != null) {
                    // Stops at the shorter of the array and the three slots, so extra images are
                    // dropped; five images fill slots 0 to 2.
                    for (int i = 0; i < images.length() && i < article.mImages.length; i++) {
                        try {
                            JSONObject image = images.getJSONObject(i);
                            // A missing imageURL stores null, which leaves that slot empty.
                            String url = image.optString("imageURL", null);
                            article.mImages[i] = url;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return article;
    }

    public int getAId() {
        return mAId;
    }

    public int getAType() {
        return mAType;
    }

    public int getCnId() {
        return mCnId;
    }

    public int getSId() {
        return mSId;
    }

    public String getSName() {
        return mSName;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getSummary() {
        return mSummary;
    }

    public long getPosted() {
        return mPosted;
    }

    /**
     * The array always has three slots, so this returns slot 0 as it is, which is null when no
     * first image was parsed.
     */
    public String getImageUrl() {
        String url = null;
        if (mImages.length > 0) {
            url = mImages[0];
        }
        return url;
    }

    public int getCommentNum() {
        return mCommentNum;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public int getPraises() {
        return mPraises;
    }

    public void setPraises(int praises) {
        this.mPraises = praises;
    }

    public boolean isPraised() {
        return isPraised;
    }

    public void setPraised(boolean praised) {
        this.isPraised = praised;
    }

    public String[] getImages() {
        return mImages;
    }

    public int getLatestCommentsCount() {
        return mLatestComments.size();
    }

    /**
     * Wraps the position around the comment count: position 5 with 3 comments returns index 2.
     * With no comments it returns null.
     */
    public CommentItem getLastComment(int position) {
        CommentItem item = null;
        if (getLatestCommentsCount() > 0) {
            position = position % getLatestCommentsCount();
            item = mLatestComments.get(position);
        }
        return item;
    }

    /**
     * Inserts at index 0, so the most recently added comment comes first and the earlier ones each
     * shift back one place.
     */
    public void setLastComment(CommentItem comment) {
        mLatestComments.add(0, comment);
    }

    public String getExt() {
        return mExt;
    }

    public String getCnName() {
        return mCnName;
    }

    public void setCnName(String cnName) {
        this.mCnName = cnName;
    }

    public boolean isSpecial() {
        return mASpecial;
    }

    public void setSpecial(boolean special) {
        this.mASpecial = special;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.mIconUrl = iconUrl;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public String getAuthorQLogo() {
        return mAuthorQLogo;
    }

    public void setSort(int sort) {
        this.mSort = sort;
    }

    public int getSort() {
        return mSort;
    }
}
