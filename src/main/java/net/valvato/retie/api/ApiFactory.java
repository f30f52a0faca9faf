/*
 * Hands out request objects for the app's server calls from one shared factory, and each getter
 * builds a new request on every call, so two callers never share one request's state. Most getters
 * pass the caller's cacheable and readable flags straight to the request's constructor. The
 * notify, notification-list and dc-update getters fix both flags to false. The share getter also
 * carries the share target. Callers chain calls such as getInstance().getUpdateDelayApi(false,
 * false).asyncRequest(...), which is how the offline trustee uploads its queue.
 */
package net.valvato.retie.api;

import net.valvato.retie.fragment.ArticleShareEditFragment;

/**
 * 返回对应的api实例
 */
public class ApiFactory {
	/**
	 * Created on first use; the factory holds no other state, so one instance can serve every
	 * caller.
	 */
	private static ApiFactory mInstance;

	/**
	 * Synchronized so that two threads racing on the first call cannot each create an instance;
	 * every later call returns the same object.
	 */
	public static synchronized ApiFactory getInstance() {
		if (mInstance == null) {
			mInstance = new ApiFactory();
		}
		return mInstance;
	}

	//频道管理
	public IndexStartApi getIndexStartApi(boolean cacheable, boolean readable){
		return new IndexStartApi(cacheable, readable);
	}
	
	/**
	 * Like the other getters, this returns a fresh object, so a caller's request is never reused
	 * by another caller.
	 */
	public ChannelMyFollowApi getChannelMyFollowApi(boolean cacheable, boolean readable){
		return new ChannelMyFollowApi(cacheable, readable);
	}
	
	public ChannelSearchApi getChannelSearchApi(boolean cacheable, boolean readable){
		return new ChannelSearchApi(cacheable, readable);
	}
	
	public ChannelAddApi getChannelAddApi(boolean cacheable, boolean readable){
		return new ChannelAddApi(cacheable, readable);
	}
	
	public ChannelRecommendApi getChannelRecommendApi(boolean cacheable, boolean readable){
		return new ChannelRecommendApi(cacheable, readable);
	}
	
	public ChannelUpdateFollowApi getChannelUpdateFollowApi(boolean cacheable, boolean readable){
		return new ChannelUpdateFollowApi(cacheable, readable);
	}

	public PortalChannelApi getPortalChannelApi(boolean cacheable, boolean readable) {
		return new PortalChannelApi(cacheable, readable);
	}
	
	public ArticleChannelApi getArticleChannelApi(boolean cacheable, boolean readable) {
		return new ArticleChannelApi(cacheable, readable);
	}
	
	public ArticleSiteApi getArticleSiteApi(boolean cacheable, boolean readable) {
		return new ArticleSiteApi(cacheable, readable);
	}
	
	public ArticleViewApi getArticleViewApi(boolean cacheable, boolean readable) {
		return new ArticleViewApi(cacheable, readable);
	}
	
	public ArticlePraiseApi getArticlePraiseApi(boolean cacheable, boolean readable) {
		return new ArticlePraiseApi(cacheable, readable);
	}
	
	public ArticleUnPraiseApi getArticleUnPraiseApi(boolean cacheable, boolean readable) {
		return new ArticleUnPraiseApi(cacheable, readable);
	}
	
	public ArticleTopicApi getArticleTopicApi(boolean cacheable, boolean readable) {
		return new ArticleTopicApi(cacheable, readable);
	}
	
	public ArticleAddApi getArticleAddApi(boolean cacheable, boolean readable) {
		return new ArticleAddApi(cacheable, readable);
	}
	
	public CommentListApi getCommentsApi(boolean cacheable, boolean readable) {
		return new CommentListApi(cacheable, readable);
	}
	
	public CommentAddApi getCommentAddApi(boolean cacheable, boolean readable) {
		return new CommentAddApi(cacheable, readable);
	}
	
	public CommentDigApi getCommentDigApi(boolean cacheable, boolean readable) {
		return new CommentDigApi(cacheable, readable);
	}
	
	public CommentUnDigApi getCommentUnDigApi(boolean cacheable, boolean readable) {
		return new CommentUnDigApi(cacheable, readable);
	}
	
	/**
	 * The subscription, favorite and comment getters below follow the same pattern: the two flags
	 * go unchanged into the matching request's constructor.
	 */
	public SubscriptionAddApi getSubscriptionAddApi(boolean cacheable, boolean readable){
		return new SubscriptionAddApi(cacheable, readable);
	}
	
	public SubscriptionDelApi getSubscriptionDelApi(boolean cacheable, boolean readable){
		return new SubscriptionDelApi(cacheable, readable);
	}
	
	public SubscriptionMyApi getSubscriptionMyApi(boolean cacheable, boolean readable){
		return new SubscriptionMyApi(cacheable, readable);
	}
	
	public SubscriptionCategoriesApi getSubscriptionCategoriesApi(boolean cacheable, boolean readable){
		return new SubscriptionCategoriesApi(cacheable, readable);
	}
	
	public SubscriptionSitesApi getSubscriptionSitesApi(boolean cacheable, boolean readable){
		return new SubscriptionSitesApi(cacheable, readable);
	}
	
	public SubscriptionSearchApi getSubscriptionSearchApi(boolean cacheable, boolean readable){
		return new SubscriptionSearchApi(cacheable, readable);
	}
		
	public FavoriteAddApi getFavoriteAddApi(boolean cacheable, boolean readable){
		return new FavoriteAddApi(cacheable, readable);
	}
	
	public FavoriteDelApi getFavoriteDelApi(boolean cacheable, boolean readable){
		return new FavoriteDelApi(cacheable, readable);
	}
	
	public FavoriteMyApi getFavoriteMyApi(boolean cacheable, boolean readable){
		return new FavoriteMyApi(cacheable, readable);
	}
	
	/**
	 * The only request built without the cache flags.
	 */
	public UpdateCheckApi getUpdateCheckApi(){
		return new UpdateCheckApi();
	}
	
	public UpdateSplashApi getUpdateSplashApi(boolean cacheable, boolean readable){
		return new UpdateSplashApi(cacheable, readable);
	}
	
	/**
	 * ApiTrustee calls this with both flags false to send its queued offline operations in one
	 * batch.
	 */
	public UpdateDelayApi getUpdateDelayApi(boolean cacheable, boolean readable){
		return new UpdateDelayApi(cacheable, readable);
	}
	
	/**
	 * Notification fetches are fixed to not cached and not read from cache, whatever the caller
	 * wants; the list and dc-update getters below do the same.
	 */
	public NotifyGetApi getNotifyApi() {
		return new NotifyGetApi(false,false);
	}

	public NotificationListApi getNotificationListApi() {
		return new NotificationListApi(false, false);
	}
	public UpdateDcApi getUpdateDcApi(){
		return new UpdateDcApi(false, false);
	}
	public MyCommentApi getMyCommentApi(boolean cacheable, boolean readable){
		return new MyCommentApi(cacheable, readable);
	}

	public MyAtApi getMyAtApi(boolean cacheable, boolean readable){
		return new MyAtApi(cacheable, readable);
	}

	/**
	 * shareTo is passed through unchanged along with the two flags; its type is the ShareType enum
	 * nested in ArticleShareEditFragment, so this factory depends on that fragment class.
	 */
	public ShareAddApi getShareAddApi(boolean cacheable, boolean readable,ArticleShareEditFragment.ShareType shareTo){
		return new ShareAddApi(cacheable, readable,shareTo);
	}
}
