/*
 * Hosts the signed-in screen as a tab host with five tabs, each an activity started from an Intent
 * kept in mTabIntent. onCreate registers the activity statically and in GViewerApp, initialises
 * NetClient, points it at the video directory server, builds the tabs, then starts a logo
 * download. onDestroy closes the dialog, stops the download and uninitialises NetClient.
 * switchMonitor and switchPreview put a device number into a tab's stored Intent and select that
 * tab. Back opens an exit dialog, and rotation hides the tab bar in landscape and broadcasts the
 * new orientation.
 */
package net.renvonia.cmsv6.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.renvonia.gviewer.NetClient;
import com.fenranor.iCarViewUS.R;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.common.util.Density;
import net.renvonia.common.util.HttpMd5FileUtil;

public class MainActivity extends TabActivity {
	private TabHost mTabHost;
	public TabWidget mTabWidget;
	/**
	 * Indexed by the TAB_INDEX constants and kept after addTab, so the switch methods can add
	 * extras to the same Intents.
	 */
	private Intent[] mTabIntent = new Intent[5];
	private HttpMd5FileUtil mHttpMd5File;
	
	private static final int TAB_INDEX_MONITOR = 0;
	private static final int TAB_INDEX_PREVIEW = 1;
	private static final int TAB_INDEX_TRACK = 2;
	private static final int TAB_INDEX_PLAYBACK = 3;
	private static final int TAB_INDEX_SETTING = 4;
	
	private static String TOOLBAR_MONITOR = "monitor";
	private static String TOOLBAR_VIDEO = "video";
	private static String TOOLBAR_TRACK = "track";
	private static String TOOLBAR_PLAYBACK = "playback";
	private static String TOOLBAR_TERMINAL = "terminal";
	private static String TOOLBAR_SETTING = "setting";
	
	/** 设备编号*/
	public static final String DEV_INDO = "devIdno";
	public static MainActivity mMainActivity;
	 private Dialog mBackDialog;

	private GViewerApp gViewerApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/** 设备的横竖屏控制**/
		Density.setDefaultAppOrientation(this);
		setContentView(R.layout.main);
		mMainActivity = this;
		gViewerApp = (GViewerApp) getApplication();
		gViewerApp.setMainActivity(this);
		
		
		mTabHost = this.getTabHost();
		mTabWidget = this.getTabWidget();
		mTabHost.setup();
		
		NetClient.Initialize();

		boolean isLan = false;
		if(gViewerApp.getServerAddress() != null && gViewerApp.getVideoLanIp() != null)
		if( gViewerApp.getServerAddress().indexOf(gViewerApp.getVideoLanIp()) != -1){
			isLan = true;
		}
		
		String[] strServers= {"1"};
		if(gViewerApp.getServer() != null && !gViewerApp.getServer().equals("")){
			strServers = gViewerApp.getServer().split("\\:");
		}
		
		String ip = gViewerApp.getVideoWanIp();
		if(strServers.length==2)
			ip = strServers[0];
		// With no address, onCreate returns before any tab or download exists. NetClient is
		// already initialised, and onDestroy still uninitialises it.
		if(ip == null || ip.equals(""))
			return;
		// The same address is passed for both server arguments; the last argument is 1 on LAN and
		// 0 otherwise.
		NetClient.SetDirSvr(ip, ip, gViewerApp.getVideoPort(), isLan?1:0);
		
		// Relies on R.layout.main placing the TabWidget as the second child of the tab host's
		// first LinearLayout.
		TabWidget tabWidget = (TabWidget)((LinearLayout) mTabHost.getChildAt(0)).getChildAt(1);
		String server = getIntent().getStringExtra("IP");
		
		mTabIntent[TAB_INDEX_MONITOR] = new Intent(this, MonitorActivity.class);
		mTabIntent[TAB_INDEX_MONITOR].putExtra("IP", server);
		addTab(tabWidget, R.string.toolbar_monitor, 
				R.drawable.toolbar_select_monitor, TOOLBAR_MONITOR, mTabIntent[TAB_INDEX_MONITOR]);

		mTabIntent[TAB_INDEX_PREVIEW] = new Intent(this, PreviewActivity.class);
		addTab(tabWidget, R.string.toolbar_video,
				R.drawable.toolbar_select_video,TOOLBAR_VIDEO, mTabIntent[TAB_INDEX_PREVIEW]);
		
		mTabIntent[TAB_INDEX_TRACK] = new Intent(this, TrackPlayActivity.class);
		mTabIntent[TAB_INDEX_TRACK].putExtra("IP", server);
		addTab(tabWidget, R.string.toolbar_track,
				R.drawable.toolbar_select_track,TOOLBAR_TRACK, mTabIntent[TAB_INDEX_TRACK]);


		mTabIntent[TAB_INDEX_PLAYBACK] = new Intent(this, PlaybackListActivity.class);
		addTab(tabWidget, R.string.toolbar_playback,
				R.drawable.toolbar_select_playback, TOOLBAR_PLAYBACK, mTabIntent[TAB_INDEX_PLAYBACK]);
		
		mTabIntent[TAB_INDEX_SETTING] = new Intent(this, SettingActivity.class);
		addTab(tabWidget, R.string.toolbar_setting,
				R.drawable.toolbar_select_more,TOOLBAR_SETTING, mTabIntent[TAB_INDEX_SETTING]);
		

		mTabHost.setOnTabChangedListener(new TabHostChangeListener());
		mTabHost.setCurrentTab(TAB_INDEX_MONITOR);
		
		mHttpMd5File = new HttpMd5FileUtil(gViewerApp.getServerAddress(),gViewerApp.getLogoUrl(), gViewerApp.getLogoPath(), gViewerApp.getLogoFile());
		mHttpMd5File.startDown();
		
	}
	
	/**
	 * 横竖屏切换
	 * @param requestedOrientation
	 */
	public void selectScreentDirection(int requestedOrientation) {
		setRequestedOrientation(requestedOrientation);
		
	}
	

	 @Override
	protected void onDestroy() {
		super.onDestroy();
		 if(mBackDialog != null) mBackDialog.dismiss();
		 if(mHttpMd5File != null) mHttpMd5File.stopDown();
		 NetClient.UnInitialize();
	}
	 @Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			// The whole back press is taken here, so onKeyDown does not open a second dialog
			if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			{
				// Down and repeat events for back are swallowed too, so one press opens one
				// dialog.
				if (event.getAction() == KeyEvent.ACTION_UP) doBackEvent();
			return true;}
			return super.dispatchKeyEvent(event);
		}
	 
	 @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
		 if(keyCode == KeyEvent.KEYCODE_BACK){
			 doBackEvent();
			 return true;
		 }
			return super.onKeyDown(keyCode, event);
		}
	 
	 /**
	  * Each call builds a new dialog and replaces mBackDialog. OK finishes the activity; cancel
	  * only closes the dialog.
	  */
	 private void doBackEvent(){
 		// 加入提示盒
 		mBackDialog = new AlertDialog.Builder(this)
 				.setTitle(R.string.exit_title)
 				.setMessage(R.string.exit_tip)
 				.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MainActivity.this.finish();
							}
						}).setNegativeButton(getString(R.string.cancel), null).create();
 		mBackDialog.show();
 	}

	final class TabHostChangeListener implements TabHost.OnTabChangeListener {
		@Override
		public void onTabChanged(String tabId) {
			
		}
		
		
	}
	
	public void addTab(TabWidget tabWidget, int labelId, int iconId,
			String action, Intent content) {
		// The tab_indicator layout must have the ImageView as child 0 and the TextView as child 1.
		RelativeLayout tvTab = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, tabWidget, false);
		((TextView)tvTab.getChildAt(1)).setText(labelId);
		((ImageView)tvTab.getChildAt(0)).setBackgroundResource(iconId);
		// The action string becomes the tab's tag.
		TabHost.TabSpec ts = mTabHost.newTabSpec(action);
		ts.setIndicator(tvTab);
		ts.setContent(content);
		mTabHost.addTab(ts);
	}
	public void exit(){
		this.finish();
	}
	/**
	 * 将预览切换到监控界面
	 * @param devIdno
	 */
	public void switchMonitor(String devIdno){
		mTabIntent[TAB_INDEX_MONITOR].putExtra(DEV_INDO, devIdno);
		mTabHost.setCurrentTab(TAB_INDEX_MONITOR);
	}
	/**
	 * 将监控切换最视频预览界面
	 * 
	 * @param devIdno
	 */
	public void switchPreview(String devIdno) {
		mTabIntent[TAB_INDEX_PREVIEW].putExtra(DEV_INDO, devIdno);
		mTabHost.setCurrentTab(TAB_INDEX_PREVIEW);
	}
	
	/**
	 * 屏幕旋转时回调这个方法
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i("MainActivity", "onConfigurationChanged = " + newConfig.orientation);
		int orientation = newConfig.orientation;
		// Only landscape hides the tab bar; every other orientation shows it.
		if(orientation== Configuration.ORIENTATION_LANDSCAPE) {
			mTabWidget.setVisibility(TabWidget.GONE);
		} else {
			mTabWidget.setVisibility(TabWidget.VISIBLE);
		}
		// Receivers get the new orientation as an int under the "orientation" key.
		Intent intent = new Intent("yjw_full_preview");
		intent.putExtra("orientation", orientation);
		sendBroadcast(intent);
		super.onConfigurationChanged(newConfig);
	}
}
