/*
 * Binds a list of AppInfo to a grid. Each cell shows the icon and label, highlights the matched
 * search keywords in the label, starts the app on tap and builds a context menu whose items depend
 * on the used type. A long press records the position so the menu handler can read it with
 * getLongClickItemPosition and then reset it. Taps are forwarded to registered ICallback
 * listeners. The list is held by reference; updateOnAppsChanged prunes it in place against
 * AllAppsInfo.
 */
package cn.zalvebex.quickstart;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 用于gridview中显示程序信息
 */
public class AppsGridAdapter extends BaseAdapter {

	/**
	 * The menu item ids also serve as their order within the menu.
	 */
	public final static int ADD_FREQUENT_ITEM_MENU = 1;
	public final static int REMOVE_FREQUENT_ITEM_MENU = 2;
	public final static int UNINSTALL_ITEM_MENU = 3;

	private Context mContext;
	private List<AppInfo> mAppInfoList;
	/**
	 * Empty list used in place of a null list, so getCount and getItem never see null.
	 */
	private List<AppInfo> mNullList = new ArrayList<AppInfo>();
	private int mLongClickPosition = -1;
	private List<ICallback> mCallbackList = new ArrayList<AppsGridAdapter.ICallback>();

	public AppsGridAdapter(Context context, List<AppInfo> appInfos) {
		mContext = context.getApplicationContext();
		mAppInfoList = appInfos;
		ensureAppInfoListNotNull();
	}

	@Override
	public int getCount() {
		return mAppInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mAppInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater flater = LayoutInflater.from(mContext);
		final AppInfo appinfo = mAppInfoList.get(position);
		// A new view is inflated for every position and convertView is not used.
		final View view = flater.inflate(R.layout.app_grid_item, null);

		// 应用图标
		ImageView iconView = (ImageView) view.findViewById(R.id.app_item_icon);
		// 应用名
		TextView appNameTextView = (TextView) view
				.findViewById(R.id.app_item_name);
		// 展示应用图标和应用名
		iconView.setImageDrawable(appinfo.mAppIcon);
		if (appinfo.hasMatchInfo()) {
			showMatchInfo(appNameTextView, appinfo);
		} else {
			appNameTextView.setText(appinfo.mAppName);
		}

		view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				// Any type other than frequent falls into the first branch, so unknown values get
				// "add frequent" plus "uninstall".
				switch (appinfo.getUsedType()) {
				case AppInfo.USED_UNKNOW_TYPE:
				case AppInfo.USED_NORMAL_TYPE:
				default:
					menu.add(0, ADD_FREQUENT_ITEM_MENU, ADD_FREQUENT_ITEM_MENU,
							R.string.add_frequent_menu_title);
					menu.add(0, UNINSTALL_ITEM_MENU, UNINSTALL_ITEM_MENU,
							R.string.uninstall_app_menu_title);
					break;
				case AppInfo.USED_FREQUENT_TYPE:
					menu.add(0, REMOVE_FREQUENT_ITEM_MENU,
							REMOVE_FREQUENT_ITEM_MENU,
							R.string.remove_frequnet_menu_title);
					menu.add(0, UNINSTALL_ITEM_MENU, UNINSTALL_ITEM_MENU,
							R.string.uninstall_app_menu_title);
					break;
				}
			}
		});
		
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning false leaves the long click unconsumed, so the context menu is still
				// created and can read this position.
				mLongClickPosition = position;
				return false;
			}
		});
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Launches first, then tells listeners about the tap.
				appinfo.startAppSafely();
				notifyItemClickCallback();
			}
		});

		view.setBackgroundResource(R.drawable.menu_button_background);
		return view;
	}

	private void showMatchInfo(TextView appNameTextView, AppInfo appInfo) {
		String appName = appInfo.mAppName;
		String highlightText = appInfo.getMatchKeywords()
				.toString();
		// Only the first, case-sensitive occurrence is highlighted. With the label "Photo Editor"
		// and the keywords "Edit", index is 6 and len is 4, giving "Photo <font>Edit</font>or".
		// Keywords not found in the label, index -1, show plain text.
		int index = appName.indexOf(highlightText);
		if (index < 0) {
			appNameTextView.setText(appName);
		} else {
			int len = highlightText.length();
			Spanned spanned = Html.fromHtml(appName.substring(0, index)
					+ "<font color=#00cc00 >"
					+ appName.substring(index, index + len) + "</font>"
					+ appName.substring(index + len, appName.length()));
			appNameTextView.setText(spanned);
		}
	}

	/**
	 * A null list becomes the empty list. The grid is not refreshed here.
	 */
	public void updateAppInfoList(List<AppInfo> list) {
		mAppInfoList = list;
		ensureAppInfoListNotNull();
	}

	/**
	 * Removes entries whose package is no longer tracked, working in place on the held list, which
	 * may be the caller's list. It never adds new apps and does not refresh the grid.
	 */
	public void updateOnAppsChanged() {
		Map<String, AppInfo> infosMap = AllAppsInfo.getInstance(mContext)
				.getAllAppsInfoMap();
		Iterator<AppInfo> iterator = mAppInfoList.iterator();
		while (iterator.hasNext()) {
			if (!infosMap.containsKey(iterator.next().mPackageName)) {
				iterator.remove();
			}
		}
	}

	public List<AppInfo> getAppInfoList() {
		return mAppInfoList;
	}

	private void ensureAppInfoListNotNull() {
		if (mAppInfoList == null) {
			mAppInfoList = mNullList;
		}
	}
	
	public int getLongClickItemPosition(){
		return mLongClickPosition;
	}
	
	public void clearLongClickItemPosition(){
		mLongClickPosition = -1;
	}
	
	public interface ICallback{
		public void onItemViewClick();
	}
	
	/**
	 * No duplicate check is made; registering the same listener twice calls it twice.
	 */
	public void registerCallback(ICallback callback){
		mCallbackList.add(callback);
	}
	
	public void notifyItemClickCallback(){
		for(ICallback callback : mCallbackList){
			callback.onItemViewClick();
		}
	}
}
