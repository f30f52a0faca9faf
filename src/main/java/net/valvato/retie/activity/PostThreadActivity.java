/*
 * Builds a new post from a text field, prefilled from a stored draft, and a grid of attached
 * pictures. The last grid cell opens a popup that launches the camera or album through
 * ImageSelector, and each result arrives in onActivityResult, which compresses the image and adds
 * it to both the attachment list and the adapter. Send checks for non-blank text, shows a loading
 * view and posts the thread id, the message and one file entry per picture asynchronously. Success
 * clears the draft and finishes with POST_THREAD_SUCCESS, and the cancel button finishes with
 * POST_THREAD_CANCEL. The text is saved as the draft on every destroy. The temporary image path
 * survives recreation through the instance state.
 */
package net.valvato.retie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.tools.ImageSelector;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.framework.ui.widget.CustomToast;
import net.valvato.framework.ui.widget.TitleBar;
import net.valvato.retie.Config;
import net.valvato.retie.R;
import net.valvato.retie.adapter.AttachPicAdapter;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.api.ArticleAddApi;
import net.valvato.retie.model.ArticleAddModel;
import net.valvato.retie.storage.GlobalDBHelper;

/**
 * The Activity used for create a new thread.
 * 
 */
public class PostThreadActivity extends BaseActivity
{
	/**
	 * Result codes returned to the caller through setResult.
	 */
	protected static final int POST_THREAD_CANCEL = 2;
	protected static final int POST_THREAD_SUCCESS = 3;
	private TitleBar mTitleBar;
	private EditText mContentInput;
	private GridView mPicGridView;
	private View mBlockView;
	private PopupWindow mThreadTypeSelectWindow;
	private PopupWindow mPicTypeSelectWindow;
	/**
	 * Paths sent as attachments; every add in onActivityResult also goes to mPicAdapter, so both
	 * stay in the same order.
	 */
	private ArrayList<String> mPicAttachList;
	private AttachPicAdapter mPicAdapter;
	private String mImageTempFilename;
	/**
	 * Built as camera directory + separator + mImageTempFilename; it is the camera's output file
	 * and also the destination when an album image is compressed.
	 */
	private String mImageTempPath;
	private ImageSelector mImageSelector;
	/**
	 * From the "tid" extra, 0 if absent, and sent as the "tId" post parameter.
	 */
	private int tId;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_thread);
		// The camera or album may answer a screen recreated while it was in front.
		if (savedInstanceState != null)
		{
			mImageTempPath = savedInstanceState.getString("imageTempPath");
			// The selector is not kept across recreation, and onActivityResult needs it to
			// compress or resolve the returned image.
			mImageSelector = new ImageSelector(PostThreadActivity.this);
		}

		tId=this.getIntent().getIntExtra("tid",0);
		mTitleBar = (TitleBar) findViewById(R.id.title_bar);
		mTitleBar.setTitle(R.string.appname);
		mTitleBar.setLeftView("取消", mOnBackBtnClick);
		mTitleBar.setRightView("发表", mOnSendBtnClicked);
		mContentInput = (EditText) findViewById(R.id.content_input);
		mPicGridView = (GridView) findViewById(R.id.pic_grid_view);
		mPicAdapter = new AttachPicAdapter(PostThreadActivity.this);
		mPicAttachList=new ArrayList<String>();
		
		mPicGridView.setAdapter(mPicAdapter);
		mPicGridView.setOnItemClickListener(mOnPicGridViewItemClick);
		mBlockView = findViewById(R.id.block_view);
		// The block view is shown only while a popup is up; tapping it dismisses whichever popup
		// is showing.
		mBlockView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (mThreadTypeSelectWindow != null && mThreadTypeSelectWindow.isShowing())
				{
					mThreadTypeSelectWindow.dismiss();
					mBlockView.setVisibility(View.GONE);
				}
				else if (mPicTypeSelectWindow != null && mPicTypeSelectWindow.isShowing())
				{
					mPicTypeSelectWindow.dismiss();
					mBlockView.setVisibility(View.GONE);
				}
			}
		});
		String draft=GlobalDBHelper.getInstance().getDraft();
		mContentInput.setText(draft);
		Editable etext = mContentInput.getText();
		// Places the cursor after the restored draft.
		Selection.setSelection(etext, etext.length());
	}

	@Override
	protected boolean onBackKeyEvent()
	{
		boolean result = true;
		// Back closes an open popup first and is consumed; only with no popup showing does the
		// base class handle it.
		if (this.mThreadTypeSelectWindow != null && this.mThreadTypeSelectWindow.isShowing())
		{
			this.mThreadTypeSelectWindow.dismiss();
			this.mBlockView.setVisibility(View.GONE);
		}
		else if (this.mPicTypeSelectWindow != null && this.mPicTypeSelectWindow.isShowing())
		{
			this.mPicTypeSelectWindow.dismiss();
			this.mBlockView.setVisibility(View.GONE);
		}
		else
		{
			result = super.onBackKeyEvent();
		}

		return result;
	}

	private final View.OnClickListener mOnSendBtnClicked = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Trimmed, so whitespace-only text counts as empty and nothing is sent.
			String content = mContentInput.getText().toString().trim();
			if (content == null || "".equals(content))
			{
				CustomToast.getInstance(PostThreadActivity.this).showToast("内容不能为空", Toast.LENGTH_LONG);
				return;
			}

			// Dismissed again in both onSucceed and onFailed.
			PostThreadActivity.this.showLoading("帖子发表中…");
			Tools.hideSoftInput(PostThreadActivity.this);
			postThread();
		}
	};

	@Override
	protected void onLoadData()
	{
	}

	@Override
	protected void onLoadCancelled()
	{
	}

	// Process the thread create event.
	private void postThread()
	{
		String content = mContentInput.getText().toString().trim();
		ArticleAddApi articleAddApi = ApiFactory.getInstance().getArticleAddApi(false, false);
		HashMap<String, Object> postParams = new HashMap<String, Object>();
		postParams.put("tId", tId);
		postParams.put("message", content);
		HashMap<String, Object> fileParams = null;
		// With no pictures fileParams stays null and no file map is passed; with two pictures the
		// keys are attach[0] and attach[1].
		int size=mPicAttachList.size();
		if(size>0)
		{
			fileParams= new HashMap<String, Object>();
		}
		Log.d("-----------??????>", "i");
		for(int i=0;i<size;i++)
		{
			fileParams.put("attach["+i+"]", mPicAttachList.get(i));
			
			Log.d("-----------??????>", "i"+mPicAttachList.get(i)+i);
		}
		articleAddApi.asyncRequest(null, postParams, fileParams, mNewThreadListener);
	}

	private final AsyncListener<ArticleAddModel> mNewThreadListener = new AsyncListener<ArticleAddModel>()
	{
		@Override
		public void onSucceed(ArticleAddModel model, boolean isCache)
		{
			PostThreadActivity.this.dismissLoading();
			// Clearing the field before finish means onDestroy then stores an empty draft as well.
			mContentInput.setText("");
			GlobalDBHelper.getInstance().saveDraft("");
			Intent data = new Intent();
			PostThreadActivity.this.setResult(POST_THREAD_SUCCESS, data);
			finish();
		}

		@Override
		public void onFailed(String error)
		{
			// On failure the text stays in the field, so it can be sent again or kept as the draft
			// on destroy.
			PostThreadActivity.this.dismissLoading();
		}

		@Override
		public void onProgressUpdate(ArticleAddModel result, boolean isCache)
		{
		}
	};

	// Create and show the pop-up window for choosing the picture source.
	private void initPicTypeSelectWindow()
	{
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.thread_pic_type_select_window, null);
		// Full screen width, height from a dimension resource, and not focusable.
		mPicTypeSelectWindow = new PopupWindow(view, Config.SCREEN_WIDTH, getResources().getDimensionPixelSize(R.dimen.post_pic_type_selection_window_hight), false);
		mPicTypeSelectWindow.setAnimationStyle(R.style.MenuAnimation);
		View.OnClickListener onBtnClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				
				if (mImageSelector == null)
				{
					mImageSelector = new ImageSelector(PostThreadActivity.this);
				}
				// A new temp filename is taken on every button press, including cancel.
				mImageTempFilename = mImageSelector.getCameraTmpFilename();
				mImageTempPath = Tools.getCameraPath(PostThreadActivity.this) + File.separator + mImageTempFilename;
				int id = view.getId();
				// The cancel button matches no case, so it only closes the popup.
				switch (id)
				{
					case R.id.camera_mode_btn:
						mImageSelector.useCamera(mImageTempFilename);
						break;
					case R.id.album_mode_btn:
						mImageSelector.useAlbum();
						break;
				}
				if (mPicTypeSelectWindow.isShowing())
				{
					mPicTypeSelectWindow.dismiss();
				}
				mBlockView.setVisibility(View.GONE);
			}
		};

		view.findViewById(R.id.camera_mode_btn).setOnClickListener(onBtnClick);
		view.findViewById(R.id.album_mode_btn).setOnClickListener(onBtnClick);
		view.findViewById(R.id.cancel_btn).setOnClickListener(onBtnClick);

		mBlockView.setVisibility(View.VISIBLE);
		// Shown at the bottom of the activity's base layout, with the block view behind it.
		mPicTypeSelectWindow.showAtLocation((View) findViewById(R.id.activity_base_layout), Gravity.BOTTOM, 0, 0);
	}

	private final AdapterView.OnItemClickListener mOnPicGridViewItemClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int index, long id)
		{
			// Only the last cell reacts; the other cells are attached pictures.
			if (index == mPicAdapter.getCount() - 1)
			{
				initPicTypeSelectWindow();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				// Camera result: the photo is read from mImageTempPath, not from the returned
				// intent.
				case 0:
					File filePath = new File(mImageTempPath);
					// Adds nothing if the camera wrote no file.
					if (filePath.isFile() && filePath.exists())
					{
						// Compressed in place, overwriting the camera file.
						mImageSelector.compress(mImageTempPath, mImageTempPath);
						mPicAttachList.add(mImageTempPath);
						mPicAdapter.addAttach(mImageTempPath);
						mPicAdapter.notifyDataSetInvalidated();
					}
					break;
				case 1:
					// Album result: the picked image's path is resolved from the returned intent.
					String imagePath = mImageSelector.getImagePath(data);
					if (!Tools.stringIsNullOrEmpty(imagePath))
					{
						// The album original is compressed into the temp path, so the attachment
						// is the compressed copy.
						mImageSelector.compress(imagePath, mImageTempPath);
						mPicAttachList.add(mImageTempPath);
						mPicAdapter.addAttach(mImageTempPath);
						mPicAdapter.notifyDataSetInvalidated();
					}
					break;
			}
		}
	}

	private View.OnClickListener mOnBackBtnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			Intent data = new Intent();
			PostThreadActivity.this.setResult(POST_THREAD_CANCEL, data);
			finish();
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Lets onCreate restore the camera target path if the screen is recreated while the camera
		// is in front.
		outState.putString("imageTempPath", mImageTempPath);
	}

	@Override
	protected void onDestroy()
	{
		String content = mContentInput.getText().toString().trim();
		// Runs on every destroy, including recreation and after a successful send, when the text
		// is empty.
		GlobalDBHelper.getInstance().saveDraft(content);
		super.onDestroy();
		
	}
}
