/*
 * Shows a sign-in form of account, password and server, filled from shared preferences or from
 * saved rows in a dropdown list. onCreate sets up logging and screen density, asks for runtime
 * permissions on API 23+, then runs initView, which restores the fields, copies stored settings
 * into GViewerApp and builds the dropdown. Tapping the login layout runs doLogin, which checks the
 * fields, stores them in the app object and starts SplashActivity for a result. onActivityResult
 * then saves preferences and a SqliteUtils row, opens MainActivity and finishes. A row picked in
 * the dropdown comes back through click, which copies it into the fields.
 */
package net.renvonia.cmsv6.view;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.google.code.microlog4android.config.PropertyConfigurator;
import com.fenranor.iCarViewUS.R;

import java.util.ArrayList;
import java.util.List;

import net.renvonia.cmsv6.adapter.PopupAdapter;
import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.impl.CallBack;
import net.renvonia.cmsv6.model.UserInfo;
import net.renvonia.cmsv6.sql.SqliteUtils;
import net.renvonia.common.util.BitmapUtil;
import net.renvonia.common.util.Density;

import org.apache.commons.lang.StringUtils;

public class LoginActivity extends Activity implements CallBack{
	private final static String TAG = "LoginActivity";
	private static final Logger logger = LoggerFactory.getLogger();//日志操作类
	private EditText mEditTextAccount;//账号输入框
	private EditText mEditTextPwd;//密码输入框
	private EditText mEditTextServer;//服务器输入框
	private CheckBox cbRememberPwd;//记住密码复选框
	private TextView mTvLogin;//登录按钮
	private RelativeLayout mLyLogin;//登录布局
	private ImageView mImgLogo;//登录上方的背景图片
	private SharedPreferences mPreferences;
	/**
	 * Set just before startActivityForResult in doLogin and cleared first in onActivityResult, so
	 * taps made in between are ignored.
	 */
	private boolean mSigningIn;//登录进行中
    private SqliteUtils saveSql;
    /**
     * Replaced by the rows from saveSql.selete() in initPopupWindow and handed to the adapter.
     * click reads rows from it by position, so it must stay the same list the adapter shows.
     */
    private ArrayList<UserInfo>list=new ArrayList<>();
    private ImageView iv_show;
    private PopupWindow	popupWindow;
private PopupAdapter adapter;
    /**
     * Read from "remember_pwd" in initView. It decides whether the stored password is put back
     * into the form.
     */
    private boolean remember=false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PropertyConfigurator.getConfigurator(this).configure();

		// Every key read in initView, doLogin and saveArrayList and written in onActivityResult
		// lives in this private preferences file.
		mPreferences = getSharedPreferences("com.babelstart.cmsv6", MODE_PRIVATE);
		Density.setDensity(this);

		Density.setDefault(this);
	
		setContentView(R.layout.login);
		// initView below still runs whatever the permission state is. If all permissions are then
		// granted, onRequestPermissionsResult calls initView a second time.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
			hasPermision();
		}
		// A failure inside initView is printed, and the activity stays open with whatever was set
		// up before the failure.
		try {
			initView();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
		private void initView(){

			GViewerApp app = (GViewerApp) this.getApplication();
			app.setnmode(mPreferences.getInt("nmode_type", SettingActivity.NMODE_SUB));
			saveSql=new SqliteUtils(this);

		mEditTextAccount = (EditText)findViewById(R.id.login_editview_account);
		mEditTextPwd = (EditText)findViewById(R.id.login_edittext_pwd);
		mEditTextServer = (EditText)findViewById(R.id.login_edittext_server);
		mTvLogin = (TextView)findViewById(R.id.lyLogin_tvSave);
		mLyLogin = (RelativeLayout)findViewById(R.id.lyLogin_lySave);
		cbRememberPwd = (CheckBox)findViewById(R.id.cb_remember_pwd);
		mLyLogin.setOnClickListener(new LoginClickListener());

		// Defaults to true when "auto_login" has never been stored.
		boolean bLogin = mPreferences.getBoolean("auto_login", true);

		mEditTextAccount.setText(mPreferences.getString("account", ""));
		
			String pwd = mPreferences.getString("password", "");
			remember = mPreferences.getBoolean("remember_pwd", false);
			// The password and checkbox are restored only when remember_pwd is true and the stored
			// password is non-empty. For example, remember true with a stored "" leaves the field
			// blank and the box unchecked.
			if(remember){
				if(!TextUtils.isEmpty(pwd)){
					mEditTextPwd.setText(pwd);//设置密码
					cbRememberPwd.setChecked(true);
				}else {
					cbRememberPwd.setChecked(false);


			}
			}else {
				cbRememberPwd.setChecked(false);
			}
		

		String server = mPreferences.getString("server", "");
		 mEditTextServer.setText(server);
		// Moves the cursor to the end of the restored account text.
		mEditTextAccount .setSelection(mPreferences.getString("account", "").length());
		mEditTextServer .setSelection(server.length());
		
		// The app object starts with the stored server. doLogin later overwrites it with the
		// trimmed text from the field.
		app.setServer(server);
		app.setCountry(this.getResources().getConfiguration().locale.getCountry());
		app.setLanguage(this.getResources().getConfiguration().locale.getLanguage());
		// True only when the locale country is exactly "CN".
		app.setCn(this.getResources().getConfiguration().locale.getCountry().equals("CN"));
		app.setGeoAddress(mPreferences.getBoolean("geo_address", true));
		app.setGpsFix(mPreferences.getBoolean("gps_fix", true));
		app.setSpeedUnit(mPreferences.getInt("speed_unit", SettingActivity.SPEED_UNIT_KM));
		
		mImgLogo = (ImageView)findViewById(R.id.lyLogin_imgLogo);
	
			try {
				// If the logo file is missing or unreadable, the layout's own image stays; any
				// exception is printed and ignored.
				Bitmap bitmap = BitmapUtil.getLocalBitmap(app.getLogoFile());
				if(bitmap != null){
					mImgLogo.setImageBitmap(bitmap);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// 自动登录未启用
			if(getIntent().getBooleanExtra("auto_login", true)&&bLogin){
				if(!TextUtils.isEmpty(pwd)&&remember){
				}
			}
			iv_show = (ImageView)findViewById(R.id.iv_show);


			iv_show.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupWindow(v);
                }
                
            });

	        // The dropdown is filled from the database once, at this point.
	        initPopupWindow(R.layout.popwindow);
		}
		


		
		
		// 初始化PopupWindow、、
		private void initPopupWindow(int resource) {
			// 找到布局
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View contect_view = inflater.inflate(resource, null);
			// 找到listView
			ListView listView = (ListView) contect_view
					.findViewById(R.id.lv_show);
			// 创建数据源
			list.clear();
		     // selete returns a new list that replaces the field, so the clear above acts only on
		     // the old list.
		     list=saveSql.selete();
		     Log.e("LoginActivity", "list"+list.toString());
			// 设置数据源
			adapter=new PopupAdapter(this,list,this);
			listView.setAdapter(adapter);
			// 初始化PopupWindow
			popupWindow = new PopupWindow(contect_view,
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			// 这里的设置使点击PopupWindow以外区域PopupWindow可以消失
			ColorDrawable dw = new ColorDrawable(0);
			popupWindow.setBackgroundDrawable(dw);
			popupWindow.setOutsideTouchable(true);
			// Makes the popup take focus, so key input goes to it while it is shown.
			popupWindow.setFocusable(true);
		}

		/**
		 * Acts as a toggle: a second tap on the arrow while the list is open closes it.
		 */
		private	void showPopupWindow(View parent) {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {

				popupWindow.showAsDropDown(parent);
			}
		}
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
			
		}
	
	/**
	 * Checks account, then password, then server; the first empty one shows its toast and stops.
	 * Account and server are trimmed but the password is not, so a password of only spaces passes.
	 */
	protected void doLogin(){
		// one sign-in at a time: a second tap before its result would open a second main screen
		if (mSigningIn) return;
		String server = mEditTextServer.getText().toString().trim();
		String password = mEditTextPwd.getText().toString();
		String account = mEditTextAccount.getText().toString().trim();
		if(account.length() == 0){
            Toast.makeText(this, this.getResources().getString(R.string.login_account_empty), Toast.LENGTH_LONG).show();
			return;
		}
		if(password.length() == 0){
            Toast.makeText(this, this.getResources().getString(R.string.login_pwd_empty), Toast.LENGTH_LONG).show();
			return;
		}
		if(server.length() == 0){
            Toast.makeText(this, this.getResources().getString(R.string.login_server_empty), Toast.LENGTH_LONG).show();
			return;
		}
	
		GViewerApp app = (GViewerApp) this.getApplication();
		app.setServer(server);
		app.setAccount(account);
		app.setPassword(password);
		
		// The Baidu map is the default for a "CN" locale and Google otherwise. The default applies
		// only when "map_type" was never stored.
		int default_map = GViewerApp.MAP_TYPE_GOOGLE;
		if(getResources().getConfiguration().locale.getCountry().equals("CN"))
			default_map = GViewerApp.MAP_TYPE_BAIDU;
		app.setMapType(mPreferences.getInt("map_type", default_map));
		Intent intent = new Intent();
        intent.setClass(LoginActivity.this, SplashActivity.class);
        mSigningIn = true;
        // The requestCode of 1 is not checked in onActivityResult; only resultCode is.
        startActivityForResult(intent, 1);
        
	
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mSigningIn = false;
		if(resultCode == RESULT_OK){


			GViewerApp app = (GViewerApp) this.getApplication();
			final String server = app.getServer();
			final String account = app.getAccount();
			final String pwd = app.getPassword();
	
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("save_pwd", true);
			editor.putBoolean("auto_login", true);
			editor.putString("server", server);
			editor.putString("account", account);
		
			// Stays "" when the box is unchecked. The database lookup and the saved row both use
			// this value, so an unchecked sign-in is matched and stored with an empty password.
			String lastpwd="";
			boolean isck = cbRememberPwd.isChecked();
			if(isck){
				editor.putString("password", pwd);
				editor.putBoolean("remember_pwd", true);
				lastpwd=app.getPassword();
			} else {
				editor.remove("password");
				editor.putBoolean("remember_pwd", false);
			}
			// commit writes synchronously, so the preferences are on disk before MainActivity
			// starts.
			editor.commit();
            Log.e(TAG, ""+app.getAccount()+" "+app.getServer()+"  "+String.valueOf(isck));
			// Updates the row when one matches, otherwise inserts one. The remember flag is stored
			// as the string "true" or "false", which click compares against "true".
			if (!saveSql.isExist(app.getAccount(), lastpwd,app.getServer())){

                Log.e(TAG, " not isExist" );
				saveSql.insert(app.getAccount(), lastpwd,app.getServer(),String.valueOf(isck));

			}else{
				saveSql.update(app.getAccount(), lastpwd,app.getServer(),String.valueOf(isck));
                Log.e(TAG, " is isExist" );
			}
			
			Intent intent0 = new Intent();
        	// MainActivity reads this "IP" extra and passes it on to its monitor and track tabs.
        	intent0.putExtra("IP", server);
        	intent0.setClass(LoginActivity.this, MainActivity.class);
        	startActivity(intent0);
        	finish();
		} else if(resultCode == RESULT_CANCELED){
        	if(data != null){
        		finish();
        	}
        }
	}
	
	/**
	 * 查找ArrayList 
	 * @param input
	 * @param item
	 * @return
	 */
	private int findInArrayList(List<String> input, String item) {
		// Linear scan that returns the first index whose element equals item, or -1. equals is
		// called on each element, so elements must be non-null.
		int index = -1;
		int size = input.size();
		for (int i = 0; i < size; i++) {
			if (input.get(i).equals(item)) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * 保存ArrayList
	 * @param input
	 * @param item
	 * @param key
	 */
    private void saveArrayList(List<String> input, String item, String key) {
        // Keeps a most-recent-first list. For example, [a,b,c] with b becomes [b,a,c]; a seventh
        // new item goes to the front and the last one is dropped.
        int index = findInArrayList(input, item);
        if (index != -1) {
            input.remove(index);
        }
        input.add(0, item);
        if (input.size() > 6) {
            while (input.size() > 6) {
                input.remove(input.size() - 1);
            }
        }

        SharedPreferences.Editor editor = mPreferences.edit();
        // The list is stored as one comma-joined string under key.
        editor.putString(key, StringUtils.join(input, ","));
        editor.commit();
    }
    /**
     * Attached to the whole login layout in initView, so a tap anywhere on it signs in.
     */
    final class LoginClickListener implements View.OnClickListener{
		public void onClick(View v) {
		
			doLogin();
		}
	}

 
	@Override
	public void click(View v) {
	
		TextView textView=(TextView) v.findViewById(R.id.tv_account);
		switch (v.getId()) {
		
		case R.id.tv_account:{
       int i=(Integer)textView.getTag();
		mEditTextAccount.setText(list.get(i).getName()); // 将该项显示在ET上
		mEditTextPwd.setText(list.get(i).getPwd());
		mEditTextServer.setText(list.get(i).getServer());
		mEditTextAccount .setSelection(list.get(i).getName().length());
			mEditTextPwd .setSelection(list.get(i).getPwd().length());
		mEditTextServer .setSelection(list.get(i).getServer().length());
			// Only the exact string "true" checks the box.
			if(list.get(i).getRemember().equals("true")){
				cbRememberPwd.setChecked(true);
				}else{
				cbRememberPwd.setChecked(false);
				}

		popupWindow.dismiss();
		break;}

		}}


	@TargetApi(23)
	public void hasPermision() {
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
			PackageManager pm = getPackageManager();
			for (String str : permission){
				if (pm.checkPermission(str, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(permission, permissionResult);
					return;
				}
			}
		}
	}

	public static final String[] permission = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.CAMERA,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.RECORD_AUDIO
	};

	public static final int permissionResult = 1;

	@TargetApi(23)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// initView is rerun only when every requested permission was granted. Any denial keeps the
		// setup from onCreate.
		if (requestCode == permissionResult){
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED){
					return;
				}
			}
			initView();
		}
	}
}
