/*
 * Shows a two-tab screen whose tabs each host their own activity: a track playback tab and a track
 * history tab. onCreate reads the "IP" extra from the launching intent, builds one intent per tab
 * that forwards it, adds the tabs through addTab and selects the playback tab. When the
 * orientation changes, the tab bar is hidden in landscape and shown otherwise. A broadcast then
 * reports the new orientation. The static field keeps the most recently created instance.
 */
package net.renvonia.cmsv6.view;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.fenranor.iCarView.R;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.common.util.Density;

public class TrackNewActivity  extends TabActivity{
    private static final String TAG="TrackNewActivity";
    private static final int TAB_INDEX_TRACK = 0;
    private static String TOOLBAR_HISTORY="history";
    private static String TOOLBAR_TRACK="track";

    /**
     * Assigned in onCreate to the instance being created, so it points at the latest one.
     */
    public static TrackNewActivity mTrackNewActivity;
    private TabHost mTabHost;
    public TabWidget mTabWidget;
    private GViewerApp gViewerApp;
    private String server;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Density.setDefaultAppOrientation(this);
        setContentView(R.layout.track_new_activity);
        mTrackNewActivity =TrackNewActivity.this;
        gViewerApp = (GViewerApp) this.getApplication();

        mTabHost = getTabHost();
        mTabWidget = getTabWidget();

        // Prepares the host before any tab spec is added by addTab below.
        mTabHost.setup();
        if(getIntent()!=null){
            // If the launching intent has no "IP" extra, server stays null and null is forwarded
            // to the playback tab.
            server =  getIntent().getStringExtra("IP");
        }
        Log.i(TAG,"server:"+ server);

        {
            Intent intent;
            intent = new Intent(this, TrackPlayActivity.class);
            intent.putExtra("IP",server);
            // Only the playback tab receives the "style" extra, here 1.
            intent.putExtra("style",1);
            // Tabs are indexed in the order they are added, so the track tab added first is index
            // 0, which TAB_INDEX_TRACK selects.
            addTab(mTabWidget, R.string.track_title,TOOLBAR_TRACK,intent);

            intent = new Intent(this, TrackHistoryActivity.class);
            intent.putExtra("IP",server);
            addTab(mTabWidget, R.string.track_history,TOOLBAR_HISTORY,intent);

        }
        // The listener's onTabChanged is empty, so switching tabs triggers nothing extra here.
        mTabHost.setOnTabChangedListener(new TabHostChangeListener());
        mTabHost.setCurrentTab(TAB_INDEX_TRACK);
    }

    final class TabHostChangeListener implements TabHost.OnTabChangeListener {
        @Override
        public void onTabChanged(String tabId) {

        }
    }

    /**
     * Inflates tab_indicator2 without attaching it (false) and takes child 0 as the title
     * TextView, so that layout must keep a TextView first. stTag becomes the tab id, and the
     * intent's activity becomes the tab content.
     */
    public void addTab(TabWidget tabWidget,int labelId, String stTag, Intent intent) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        RelativeLayout tabIndicator = (RelativeLayout) layoutInflater.inflate(R.layout.tab_indicator2, tabWidget, false);
        TextView tabTitle = (TextView) tabIndicator.getChildAt(0);
        tabTitle.setText(labelId);
        TabHost.TabSpec spec =mTabHost.newTabSpec(stTag);
        spec.setIndicator(tabIndicator);
        spec.setContent(intent);
        mTabHost.addTab(spec);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        //newConfig.orientation获得当前屏幕状态是横向或者竖向
        //Configuration.ORIENTATION_LANDSCAPE 表示横屏
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // GONE rather than INVISIBLE releases the tab bar's space to the content in landscape.
            mTabWidget.setVisibility(View.GONE);
        } else {
            mTabWidget.setVisibility(View.VISIBLE);
        }
        //通知显示全屏
        // Receivers get the new orientation constant so they can switch to or from full screen.
        Intent intent = new Intent("yjw_full_preview");
        intent.putExtra("orientation", newConfig.orientation);
        sendBroadcast(intent);

        // The base handler runs only after the tab bar is updated and the broadcast is sent.
        super.onConfigurationChanged(newConfig);
    }



}
