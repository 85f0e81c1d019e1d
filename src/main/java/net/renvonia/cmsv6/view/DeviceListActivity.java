/*
 * Lists the vehicles held by GViewerApp, showing each one's state icon and online label. The
 * adapter, mVehicleList and onItemClick all use the single list reference taken in onCreate, so a
 * tapped position indexes the same vehicle the row displays. A tap stores that vehicle's id in
 * GViewerApp, returns RESULT_OK and closes the screen. onResume redraws the rows so that state
 * changes made elsewhere become visible.
 */
package net.renvonia.cmsv6.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenranor.iCarViewUS.R;

import java.util.List;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.base.AppBaseAdapter;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;
import net.renvonia.cmsv6.util.GpsUtil;

/**
 * 当前账号的车辆列表及在线状态。
 * 点击车辆（调用方都以 extra "select" 为 true 打开）：记到 GViewerApp.setSelectDevIdno（监控页面 onResume 时选中），
 * 返回 RESULT_OK，并关闭页面。
 */
public class DeviceListActivity extends Activity implements AdapterView.OnItemClickListener {

    private GViewerApp gViewerApp;
    /**
     * The list reference from GViewerApp, also given to the adapter; the rows are not built from a
     * separate copy.
     */
    private List<VehicleInfo> mVehicleList;
    private DeviceListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        gViewerApp = (GViewerApp) getApplication();
        mVehicleList = gViewerApp.getVehiList();

        ImageView ivBack = (ImageView) findViewById(R.id.device_list_iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ListView listView = (ListView) findViewById(R.id.device_list_lv);
        // The empty-list text is shown in place of the ListView whenever the list has no items.
        listView.setEmptyView(findViewById(R.id.device_list_tv_empty));
        mAdapter = new DeviceListAdapter(mVehicleList);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 状态可能已被监控页面的定时刷新更新
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position maps straight into mVehicleList because the ListView has no header views.
        gViewerApp.setSelectDevIdno(mVehicleList.get(position).getVehiIDNO());
        setResult(RESULT_OK);
        finish();
    }

    /**
     * A row adapter over the same vehicle list; the list and inflater fields come from
     * AppBaseAdapter.
     */
    final class DeviceListAdapter extends AppBaseAdapter<VehicleInfo> {

        DeviceListAdapter(List<VehicleInfo> list) {
            super(DeviceListActivity.this, list);
        }

        @Override
        public View getItemView(int position, View view, ViewGroup parent) {
            // Recycled rows are reused; the icon, texts and color below are all reset for every
            // position, so no values remain from an earlier vehicle.
            if (view == null) {
                view = inflater.inflate(R.layout.item_device_list, parent, false);
            }
            VehicleInfo info = list.get(position);

            ImageView ivState = (ImageView) view.findViewById(R.id.item_device_iv_state);
            // With checkGps set to true, an online vehicle without a valid fix shows the
            // GPS-invalid drawable. With isMap set to false, a drawable id is returned rather than
            // a web-map index.
            ivState.setImageResource(GpsUtil.parseStatusImage(getApplication(), info, info.getIcon(), true, false));

            TextView tvName = (TextView) view.findViewById(R.id.item_device_tv_name);
            tvName.setText(info.getVehiName());

            TextView tvIdno = (TextView) view.findViewById(R.id.item_device_tv_idno);
            tvIdno.setText(info.getVehiIDNO());

            TextView tvOnline = (TextView) view.findViewById(R.id.item_device_tv_online);
            // The label and its color follow info.isOnline(); the icon above follows the vehicle's
            // status record.
            if (info.isOnline()) {
                tvOnline.setText(R.string.device_list_online);
                tvOnline.setTextColor(getResources().getColor(R.color.green_light));
            } else {
                tvOnline.setText(R.string.device_list_offline);
                tvOnline.setTextColor(getResources().getColor(R.color.text_gray));
            }
            return view;
        }
    }
}
