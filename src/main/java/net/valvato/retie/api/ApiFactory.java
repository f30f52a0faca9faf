package net.valvato.retie.api;

import net.valvato.retie.fragment.ArticleShareEditFragment;

/**
 * 返回对应的api实例
 */
public class ApiFactory {
	/**
	 * Single shared factory; creation is synchronized, so concurrent first calls still produce
	 * only one instance.
	 */
	private static ApiFactory mInstance;

	public static synchronized ApiFactory getInstance() {
		if (mInstance == null) {
			mInstance = new ApiFactory();
		}
		return mInstance;
	}

	//频道管理
	public IndexStartApi getIndexStartApi(boolean startFromFirst, boolean isAutoRequest){
		return new IndexStartApi(startFromFirst, isAutoRequest);
	}
	
	public ChannelMyFollowApi getChannelMyFollowApi(boolean startFromFirst, boolean isAutoRequest){
		return new ChannelMyFollowApi(startFromFirst, isAutoRequest);
	}
	
	public ChannelSearchApi getChannelSearchApi(boolean startFromFirst, boolean isAutoRequest){
		return new ChannelSearchApi(startFromFirst, isAutoRequest);
	}
	
	public ChannelAddApi getChannelAddApi(boolean startFromFirst, boolean isAutoRequest){
		return new ChannelAddApi(startFromFirst, isAutoRequest);
	}
	
	public ChannelRecommendApi getChannelRecommendApi(boolean startFromFirst, boolean isAutoRequest){
		return new ChannelRecommendApi(startFromFirst, isAutoRequest);
	}
	
	public ChannelUpdateFollowApi getChannelUpdateFollowApi(boolean startFromFirst, boolean isAutoRequest){
		return new ChannelUpdateFollowApi(startFromFirst, isAutoRequest);
	}

	public PortalChannelApi getPortalChannelApi(boolean startFromFirst, boolean isAutoRequest) {
		return new PortalChannelApi(startFromFirst, isAutoRequest);
	}
	
	public ArticleChannelApi getArticleChannelApi(boolean startFromFirst, boolean isAutoRequest) {
		return new ArticleChannelApi(startFromFirst, isAutoRequest);
	}
	
	public ArticleSiteApi getArticleSiteApi(boolean startFromFirst, boolean isAutoRequest) {
		return new ArticleSiteApi(startFromFirst, isAutoRequest);
	}
	
	public ArticleViewApi getArticleViewApi(boolean startFromFirst, boolean isAutoRequest) {
		return new ArticleViewApi(startFromFirst, isAutoRequest);
	}
	
	public ArticlePraiseApi getArticlePraiseApi(boolean startFromFirst, boolean isAutoRequest) {
		return new ArticlePraiseApi(startFromFirst, isAutoRequest);
	}
	
	public ArticleUnPraiseApi getArticleUnPraiseApi(boolean startFromFirst, boolean isAutoRequest) {
		return new ArticleUnPraiseApi(startFromFirst, isAutoRequest);
	}
	
	public ArticleTopicApi getArticleTopicApi(boolean startFromFirst, boolean isAutoRequest) {
		return new ArticleTopicApi(startFromFirst, isAutoRequest);
	}
	
	public ArticleAddApi getArticleAddApi(boolean startFromFirst, boolean isAutoRequest) {
		return new ArticleAddApi(startFromFirst, isAutoRequest);
	}
	
	public CommentListApi getCommentsApi(boolean startFromFirst, boolean isAutoRequest) {
		return new CommentListApi(startFromFirst, isAutoRequest);
	}
	
	public CommentAddApi getCommentAddApi(boolean startFromFirst, boolean isAutoRequest) {
		return new CommentAddApi(startFromFirst, isAutoRequest);
	}
	
	public CommentDigApi getCommentDigApi(boolean startFromFirst, boolean isAutoRequest) {
		return new CommentDigApi(startFromFirst, isAutoRequest);
	}
	
	public CommentUnDigApi getCommentUnDigApi(boolean startFromFirst, boolean isAutoRequest) {
		return new CommentUnDigApi(startFromFirst, isAutoRequest);
	}
	
	public SubscriptionAddApi getSubscriptionAddApi(boolean startFromFirst, boolean isAutoRequest){
		return new SubscriptionAddApi(startFromFirst, isAutoRequest);
	}
	
	public SubscriptionDelApi getSubscriptionDelApi(boolean startFromFirst, boolean isAutoRequest){
		return new SubscriptionDelApi(startFromFirst, isAutoRequest);
	}
	
	public SubscriptionMyApi getSubscriptionMyApi(boolean startFromFirst, boolean isAutoRequest){
		return new SubscriptionMyApi(startFromFirst, isAutoRequest);
	}
	
	public SubscriptionCategoriesApi getSubscriptionCategoriesApi(boolean startFromFirst, boolean isAutoRequest){
		return new SubscriptionCategoriesApi(startFromFirst, isAutoRequest);
	}
	
	public SubscriptionSitesApi getSubscriptionSitesApi(boolean startFromFirst, boolean isAutoRequest){
		return new SubscriptionSitesApi(startFromFirst, isAutoRequest);
	}
	
	public SubscriptionSearchApi getSubscriptionSearchApi(boolean startFromFirst, boolean isAutoRequest){
		return new SubscriptionSearchApi(startFromFirst, isAutoRequest);
	}
		
	public FavoriteAddApi getFavoriteAddApi(boolean startFromFirst, boolean isAutoRequest){
		return new FavoriteAddApi(startFromFirst, isAutoRequest);
	}
	
	public FavoriteDelApi getFavoriteDelApi(boolean startFromFirst, boolean isAutoRequest){
		return new FavoriteDelApi(startFromFirst, isAutoRequest);
	}
	
	public FavoriteMyApi getFavoriteMyApi(boolean startFromFirst, boolean isAutoRequest){
		return new FavoriteMyApi(startFromFirst, isAutoRequest);
	}
	
	/**
	 * The only request built without the paging and auto-request flags.
	 */
	public UpdateCheckApi getUpdateCheckApi(){
		return new UpdateCheckApi();
	}
	
	public UpdateSplashApi getUpdateSplashApi(boolean startFromFirst, boolean isAutoRequest){
		return new UpdateSplashApi(startFromFirst, isAutoRequest);
	}
	
	public UpdateDelayApi getUpdateDelayApi(boolean startFromFirst, boolean isAutoRequest){
		return new UpdateDelayApi(startFromFirst, isAutoRequest);
	}
	
	/**
	 * Notification, notification list and data-update requests always pass false for both flags,
	 * whatever the caller wants.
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
	public MyCommentApi getMyCommentApi(boolean startFromFirst, boolean isAutoRequest){
		return new MyCommentApi(startFromFirst, isAutoRequest);
	}

	public MyAtApi getMyAtApi(boolean startFromFirst, boolean isAutoRequest){
		return new MyAtApi(startFromFirst, isAutoRequest);
	}

	/**
	 * Same as the others, but the request also carries the share target chosen in the share edit
	 * fragment.
	 */
	public ShareAddApi getShareAddApi(boolean startFromFirst, boolean isAutoRequest,ArticleShareEditFragment.ShareType shareTo){
		return new ShareAddApi(startFromFirst, isAutoRequest,shareTo);
	}
}
