/*
 * Side panel that lists channels, public ones first and followed ones after, and lets the user
 * pick a channel, open search, or edit the followed part. refreshInBack rebuilds the combined
 * list, and picking an item reports the channel through OnChannelChangedListener. The manage
 * button starts an edit session on a copy of the followed list; deletions from the adapter's edit
 * button and drags from the list view change only that copy. The positive button commits it and
 * posts follow and unfollow ids, while cancel or losing window focus drops it. Combined positions
 * map to follow indexes by subtracting the public channel count.
 */
package net.valvato.retie.view;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.tools.Tools;
import net.valvato.retie.Config;
import net.valvato.retie.R;
import net.valvato.retie.adapter.ChannelDragListAdapter;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.fragment.SearchFragment;
import net.valvato.retie.listener.OnChannelChangedListener;
import net.valvato.retie.listener.OnItemEditClickListener;
import net.valvato.retie.listener.OnUpdateSortListener;
import net.valvato.retie.model.submodel.ChannelItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeftSideView extends FrameLayout implements OnItemEditClickListener, OnUpdateSortListener {

    private ChannelDragListView mListView;

    private RelativeLayout mManageBar;

    private RelativeLayout mNormalBar;

    private FragmentManager mFragmentManager;

    /**
     * Public channels; their count is the offset at which followed channels start in the combined
     * list.
     */
    private ArrayList<ChannelItem> mPublicChannels;

    /**
     * Combined list shown in normal mode; replaced by the edited list only on commit.
     */
    private ArrayList<ChannelItem> mList;

    private ChannelDragListAdapter mChannelListAdapter;

    /**
     * Last channel reported to the listener, so a click on the same channel is ignored.
     */
    private int currentCnId = 0;

    private OnChannelChangedListener mOnChannelChangedListener;

    protected Context mContext;

    /**
     * True from the manage click until commit, cancel or loss of window focus.
     */
    private boolean isEditMode = false;

    private ArrayList<ChannelItem> mMyFollow;

    /**
     * Working copy of mMyFollow during an edit session; deletions and reorders apply here.
     */
    private ArrayList<ChannelItem> mEditMyFollowList;

    /**
     * Public channels plus mEditMyFollowList, rebuilt after each edit and shown by the adapter
     * while editing.
     */
    private ArrayList<ChannelItem> mEditList;

    /**
     * Channels removed in the current session, sent as unfollow ids on commit; reset each time a
     * session starts.
     */
    private ArrayList<ChannelItem> mDeleteList;

    private OnClickListener mOnSearchBtnClick = new OnClickListener() {

        // The search dialog opens at most once per second; the flag is restored by a runnable
        // posted on the manage bar.
        boolean shouldOpen = true;

        @Override
        public void onClick(View v) {
            if (mFragmentManager != null && shouldOpen) {
                shouldOpen = false;
                SearchFragment fragment = SearchFragment.newInstance();
                fragment.show(mFragmentManager, SearchFragment.class.getName());
                mManageBar.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        shouldOpen = true;
                    }
                }, 1000);

            }
        }

    };

    private OnClickListener mOnManageBtnClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            isEditMode = true;
            if (mMyFollow != null) {
                // Copied so that edits leave mMyFollow untouched until commit.
                mEditMyFollowList = new ArrayList<ChannelItem>(mMyFollow);
            } else {
                mEditMyFollowList = new ArrayList<ChannelItem>();
            }

            mEditList = makeList(mPublicChannels, mEditMyFollowList);

            mDeleteList = new ArrayList<ChannelItem>();

            mNormalBar.setVisibility(View.GONE);
            mManageBar.setVisibility(View.VISIBLE);
            // Item clicks are detached while editing, so tapping a row cannot switch channels.
            mListView.setOnItemClickListener(null);
            mChannelListAdapter.setEditStatus(true);
        }

    };

    private OnClickListener mOnCancelClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            toNormalMode();
        }

    };

    private OnClickListener mOnPositiveClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Commits the working lists; the edited list objects become the live ones, and the
            // next session copies them again.
            mMyFollow = mEditMyFollowList;
            mList = mEditList;
            Config.MYFOLLOW_CHANGED = true;

            toNormalMode();
            // toNormalMode does not clear mDeleteList or mEditMyFollowList, so getResultJson still
            // sees this session's edits.
            JSONObject data = getResultJson();
            if (data != null) {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("data", data.toString());
                ApiFactory.getInstance().getChannelUpdateFollowApi(false, false).asyncRequest(null, params, null);
            }
        }

    };

    private AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Positions outside the combined list are ignored, as are clicks when no listener is
            // set.
            if (mList != null && position >= 0 && position < mList.size()) {

                if (mOnChannelChangedListener != null) {
                    int cnId = mList.get(position).getCnId();
                    if (currentCnId != cnId) {
                        currentCnId = cnId;
                        changeSelectedItem(cnId);
                        mOnChannelChangedListener.channelChanged(cnId, mList.get(position).getName());
                        Tools.Statistics(mContext, "c_tag_from_left");
                    }

                }

            }
        }
    };

    public LeftSideView(Context context) {
        this(context, null);
    }

    public LeftSideView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LeftSideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // Builds the children by calling onFinishInflate from the constructor, so the view works
        // when created from code.
        onFinishInflate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        addView(LayoutInflater.from(mContext).inflate(R.layout.left_side_layout, null));

        mManageBar = (RelativeLayout) findViewById(R.id.manage_tool_bar);
        mManageBar.setVisibility(View.GONE);
        mNormalBar = (RelativeLayout) findViewById(R.id.normal_tool_bar);
        mNormalBar.setVisibility(View.VISIBLE);

        findViewById(R.id.search_btn).setOnClickListener(mOnSearchBtnClick);
        findViewById(R.id.manage_btn).setOnClickListener(mOnManageBtnClick);
        findViewById(R.id.cancel_btn).setOnClickListener(mOnCancelClick);
        findViewById(R.id.positive_btn).setOnClickListener(mOnPositiveClick);

        RelativeLayout mainContainer = (RelativeLayout) findViewById(R.id.main_container);
        // The list view comes from its own layout, reports drag sort changes to this class and
        // uses an adapter that reports edit clicks here, then is added to the main container.
        mListView = (ChannelDragListView) LayoutInflater.from(mContext).inflate(R.layout.channel_listview, null);
        mListView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        mListView.setOnItemClickListener(mOnItemClick);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnUpdateSortListener(this);

        mChannelListAdapter = new ChannelDragListAdapter(mContext);
        mChannelListAdapter.setOnItemEditClickListener(this);
        mListView.setAdapter(mChannelListAdapter);

        // The params passed here replace those set on the list view above.
        mainContainer.addView(mListView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    public void setOnChannelChangedListener(OnChannelChangedListener l) {
        mOnChannelChangedListener = l;
    }

    private void toNormalMode() {
        isEditMode = false;
        mManageBar.setVisibility(View.GONE);
        mNormalBar.setVisibility(View.VISIBLE);
        mListView.setOnItemClickListener(mOnItemClick);
        // Restores mList to the adapter: after cancel this is the pre-edit list, after commit the
        // edited one.
        mChannelListAdapter.setChannels(mList);
        mChannelListAdapter.setEditStatus(false);
    }

    /**
     * Ends an edit session without committing; does nothing when not editing.
     */
    public void CancelEditMode() {
        if (isEditMode) {
            toNormalMode();
        }
    }

    private void changeSelectedItem(int cnId) {
        mChannelListAdapter.setSelectCnIdAndRefresh(cnId);
    }

    /**
     * Records the selection without a listener callback, so a later click on this channel is
     * ignored.
     */
    public void setSelectedCnId(int cnId) {
        currentCnId = cnId;
        mChannelListAdapter.setSelectCnId(cnId);
    }

    public void refreshInBack(ArrayList<ChannelItem> publicChannels, ArrayList<ChannelItem> myFollow) {
        // Nothing changes when both lists are null; if only one is null the other still fills the
        // list.
        if (publicChannels == null && myFollow == null) {
            return;
        }
        if (mChannelListAdapter != null && mListView != null) {
            mPublicChannels = publicChannels;
            mMyFollow = myFollow;

            int publicNumber = 0;

            if (mPublicChannels != null) {
                publicNumber = mPublicChannels.size();
            }

            mList = makeList(publicChannels, myFollow);
            // An empty combined list leaves the adapter showing its old channels, although the
            // stored public and follow lists were already replaced.
            if (mList == null || mList.size() == 0) {
                return;
            }

            mChannelListAdapter.setPublicChannelNumber(publicNumber);
            mChannelListAdapter.setChannels(mList);
            mChannelListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns a new list, public channels first, never null; null inputs add nothing.
     */
    private ArrayList<ChannelItem> makeList(ArrayList<ChannelItem> publicChannels, ArrayList<ChannelItem> myFollow) {
        ArrayList<ChannelItem> list = new ArrayList<ChannelItem>();

        if (publicChannels != null) {
            list.addAll(publicChannels);
        }

        if (myFollow != null) {
            list.addAll(myFollow);
        }

        return list;
    }

    @Override
    public void onItemEditClick(int position) {

        int publicNumber = 0;

        if (mPublicChannels != null) {
            publicNumber = mPublicChannels.size();
        }

        // Example: with 5 public channels, position 7 maps to follow index 2; positions 0 to 4
        // give negative indexes and are ignored, so public channels cannot be removed.
        int index = position - publicNumber;
        if (mEditMyFollowList != null && index >= 0 && index < mEditMyFollowList.size()) {

            // Created here when an edit click arrives while the list is still null, i.e. before
            // any manage click.
            if (mDeleteList == null) {
                mDeleteList = new ArrayList<ChannelItem>();
            }

            mDeleteList.add(mEditMyFollowList.get(index));
            mEditMyFollowList.remove(index);

            mEditList = makeList(mPublicChannels, mEditMyFollowList);

            mChannelListAdapter.setChannels(mEditList);

            mChannelListAdapter.notifyDataSetChanged();

        }
    }

    @Override
    public void onUpdateChange(int start, int down) {
        if (isEditMode) {
            if (mEditMyFollowList == null) {
                return;
            }

            // The adapter is told about the drop position before the bounds check, so it is
            // updated even when the follow list is left unchanged below.
            mChannelListAdapter.update(down);

            int publicNumber = 0;

            if (mPublicChannels != null) {
                publicNumber = mPublicChannels.size();
            }

            // Example: with 3 public channels, a drag from position 4 to 6 moves follow item 1 to
            // index 3; a drag into or out of the public rows gives a negative index and the follow
            // list stays as it was.
            int startindex = start - publicNumber;
            int downindex = down - publicNumber;

            if (startindex < 0 || startindex >= mEditMyFollowList.size() || downindex < 0 || downindex >= mEditMyFollowList.size()) {
                return;
            }

            ChannelItem item = mEditMyFollowList.get(startindex);
            mEditMyFollowList.remove(startindex);
            mEditMyFollowList.add(downindex, item);

            mEditList = makeList(mPublicChannels, mEditMyFollowList);

            mChannelListAdapter.setChannels(mEditList);

            mChannelListAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Builds an object with unfollowcnIds, the deleted channel ids, and followcnIds, the full
     * remaining follow list in its edited order. accumulate on a fresh object stores each array as
     * a plain value; a JSONException is only printed and the object is returned anyway.
     */
    private JSONObject getResultJson() {
        JSONObject result = new JSONObject();
        int i = 0;

        JSONArray unfollow = new JSONArray();

        JSONArray follow = new JSONArray();

        if (mDeleteList != null) {
            for (i = 0; i < mDeleteList.size(); i++) {
                unfollow.put(mDeleteList.get(i).getCnId());
            }
        }

        if (mEditMyFollowList != null) {
            for (i = 0; i < mEditMyFollowList.size(); i++) {
                follow.put(mEditMyFollowList.get(i).getCnId());
            }
        }

        try {
            result.accumulate("unfollowcnIds", unfollow);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            result.accumulate("followcnIds", follow);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Losing window focus ends an edit session without committing, dropping its deletions and
        // reorders.
        if (!hasWindowFocus) {
            CancelEditMode();
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

}
