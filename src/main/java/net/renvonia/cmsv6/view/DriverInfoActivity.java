/*
 * Shows one driver's details, taken from the launching intent, and lets the user capture a face
 * portrait by camera or gallery, preview it and upload it. Tapping the face row checks the camera
 * permission and opens a bottom popup; the camera and gallery results come back to
 * onActivityResult, which compresses the picture into driverPath, sets portraitSource and opens a
 * preview dialog. Confirming the preview starts a two-step upload: uploadDriverImgInfo sends the
 * file, requestCallback stores the returned fileUrl in portrait and calls uploadDriverInfo, and
 * upLoadInfoListener reports the outcome through the handler. driverBean, driverPath, portrait and
 * portraitSource are the state these steps share, so each step relies on the earlier one having
 * set them.
 */
package net.renvonia.cmsv6.view;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fenranor.iCarViewUS.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.bean.DriverBean;
import net.renvonia.cmsv6.callback.RequestCallback;
import net.renvonia.cmsv6.util.AppConfigs;
import net.renvonia.cmsv6.util.CameraUtils;
import net.renvonia.cmsv6.util.CompressImageUtil;
import net.renvonia.cmsv6.util.RequestUtil;
import net.renvonia.cmsv6.view.ui.ImgDialog;
import net.renvonia.cmsv6.view.ui.ProgressDialog;
import net.renvonia.common.http.AbstractAsyncResponseListener;
import net.renvonia.common.http.AsyncHttpClient;
import net.renvonia.common.util.DateUtil;
import net.renvonia.common.util.ToastUtil;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * The activity is the click listener for its own views, the popup buttons and the image dialog
 * buttons, so onClick dispatches on the view id of all of them.
 */
public class DriverInfoActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "DriverInfoActivity";

    //返回按钮
    private ImageView iv_driver_list_back;
    //标题
    private TextView tv_driver_list_title;

    //司机姓名
    private TextView tv_driver_info_name;
    //居民身份证号
    private TextView tv_driver_info_card_number;
    //联系电话
    private TextView tv_driver_info_telephone;
    //出生地
    private TextView tv_driver_info_birthplace;
    //地址
    private TextView tv_driver_info_address;
    //驾驶证号码
    private TextView tv_driver_info_licence;
    //所属组织
    private TextView tv_driver_info_org_name;
    //生效日期
    private TextView tv_driver_info_effective;
    //到期日期
    private TextView tv_driver_info_expiration;
    //车牌号
    private TextView tv_driver_info_plate_number;
    //区域
    private TextView tv_driver_info_region;

    /**
     * The row whose click starts the portrait flow.
     */
    private RelativeLayout rl_face_input;

    /**
     * Created in initView, shown while uploading and dismissed by the handler once either result
     * message arrives.
     */
    private ProgressDialog progressDialog;

    private LinearLayout ll_driver_info;


    /**
     * Supplies the server address prefix used by both upload URLs.
     */
    private GViewerApp gViewerApp;

    /**
     * Set only when the intent carries "info"; its ID names the compressed file and is sent as the
     * "id" form field.
     */
    private DriverBean driverBean;

    /**
     * Created on the first showImgDialog call and reused for every later picture.
     */
    private ImgDialog imgDialog;

    /**
     * The popup layout, inflated once in showPopwindow and kept for later openings.
     */
    private View contentView;

    /**
     * Gallery request code; it must match the case in onActivityResult, while the camera uses the
     * literal 11 in both places.
     */
    private static final int OPNE_SYSTEM_DICM_CODE = 13;
    private PopupWindow popupWindow;
    private Button btn_pop_camera;
    private Button btn_pop_picture;
    private Button btn_pop_cancel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_info);
        // initView must run before initData, because initData writes into the TextViews that
        // initView looks up.
        initView();
        initData();
        initListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeMessages(UPLOAD_PICTURE_SUCCESS);
        handler.removeMessages(UPLOAD_PICTURE_FAIL);
        // Passing null removes every pending message and callback, so a late success or failure
        // message cannot show a toast or dialog after the activity is gone.
        handler.removeCallbacksAndMessages(null);
    }

    private void initView() {
        iv_driver_list_back = findViewById(R.id.iv_driver_list_back);
        tv_driver_list_title = findViewById(R.id.tv_driver_list_title);
        tv_driver_info_name = findViewById(R.id.tv_driver_info_name);
        tv_driver_info_card_number = findViewById(R.id.tv_driver_info_card_number);
        tv_driver_info_telephone = findViewById(R.id.tv_driver_info_telephone);
        tv_driver_info_birthplace = findViewById(R.id.tv_driver_info_birthplace);
        tv_driver_info_address = findViewById(R.id.tv_driver_info_address);
        tv_driver_info_licence = findViewById(R.id.tv_driver_info_licence);
        tv_driver_info_org_name = findViewById(R.id.tv_driver_info_org_name);
        tv_driver_info_effective = findViewById(R.id.tv_driver_info_effective);
        tv_driver_info_expiration = findViewById(R.id.tv_driver_info_expiration);
        tv_driver_info_plate_number = findViewById(R.id.tv_driver_info_plate_number);
        tv_driver_info_region = findViewById(R.id.tv_driver_info_region);
        rl_face_input = findViewById(R.id.rl_face_input);
        ll_driver_info = findViewById(R.id.ll_driver_info);
        // Created here so the null checks in showProgressDialog and dismissProgressDialog pass.
        progressDialog = new ProgressDialog(this);

        tv_driver_list_title.setText("司机信息");
    }

    /**
     * Sets the text and shows the dialog only when it is not already visible, so a second call
     * while it is showing keeps the old text.
     */
    private void showProgressDialog(String tv) {
        if (progressDialog != null) {
            if (!progressDialog.isShowing()) {
                progressDialog.setTv(tv);
                progressDialog.show();
            }
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    private void initData() {
        gViewerApp = (GViewerApp) getApplication();
        Intent intent = getIntent();
        // Without an "info" extra the fields stay blank and driverBean stays null.
        if (intent != null) {
            if (intent.hasExtra("info")) {
                driverBean = (DriverBean) intent.getSerializableExtra("info");
                tv_driver_info_name.setText(getString(driverBean.getName()));
                tv_driver_info_card_number.setText(getString(driverBean.getCardNO()));
                tv_driver_info_telephone.setText(getString(driverBean.getTelephone()));
                tv_driver_info_birthplace.setText(getString(driverBean.getBirthplace()));
                tv_driver_info_address.setText(getString(driverBean.getAddress()));
                tv_driver_info_licence.setText(getString(driverBean.getLicence()));
                tv_driver_info_org_name.setText(getString(driverBean.getOrgName()));
                // Effective and expiration dates skip the null guard; they are wrapped in Date
                // objects and formatted by DateUtil.
                tv_driver_info_effective.setText(DateUtil.dateSwitchString(new Date(driverBean.getEffective())));
                tv_driver_info_expiration.setText(DateUtil.dateSwitchString(new Date(driverBean.getExpiration())));
                tv_driver_info_plate_number.setText(getString(driverBean.getPlateIDNO()));
                tv_driver_info_region.setText(getString(driverBean.getRegion()));
            }
        }
    }

    /**
     * Overloads the framework getString(int): calls with a String argument turn null into an empty
     * string for display, while calls with R.string ids still reach the framework method.
     */
    private String getString(String content) {
        if (content == null) {
            return "";
        } else {
            return content;
        }
    }

    /**
     * Only the back icon and the face row are registered here; the popup buttons get this listener
     * in showPopwindow and the dialog buttons through the ImgDialog constructor.
     */
    private void initListener() {
        iv_driver_list_back.setOnClickListener(this);
        rl_face_input.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_driver_list_back:
                finish();
                break;

            case R.id.rl_face_input:
                // Runtime permissions start at API 23; on older versions the camera permission is
                // granted at install, so the popup opens directly.
                if (Build.VERSION.SDK_INT >= 23) {
                    int checkPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
                    if (checkPermission == PackageManager.PERMISSION_GRANTED) {
                        showPopwindow();
                    } else {
                        // Request code 102 is checked in onRequestPermissionsResult, which opens
                        // the popup only when the permission is granted.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 102);
                    }
                } else {
                    showPopwindow();
                }
                break;

            case R.id.btn_pop_picture:
                dismissPopupWindow();
                CameraUtils.openSysDICM(DriverInfoActivity.this, OPNE_SYSTEM_DICM_CODE);
                break;
            case R.id.btn_pop_camera:
                dismissPopupWindow();
                // openCamera returns the path the raw photo will be written to; it is kept so the
                // request-code 11 branch can compress it.
                driverSourcePath = CameraUtils.openCamera(DriverInfoActivity.this, 11);
                break;
            case R.id.btn_pop_cancel:
                dismissPopupWindow();
                break;
            case R.id.btn_img_cancel:
                dismissImgDialog();
                break;
            case R.id.btn_img_confirm:
                // The upload method itself dismisses the preview dialog before showing progress.
                uploadDriverImgInfo();
                break;
            default:
                break;
        }
    }

    private void dismissPopupWindow() {
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }
    }

    private static final int UPLOAD_PICTURE_SUCCESS = 100;
    private static final int UPLOAD_PICTURE_FAIL = 101;
    /**
     * Both network listeners post here instead of touching the UI themselves; the failure case
     * offers a retry that repeats the whole upload with the same driverPath.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPLOAD_PICTURE_SUCCESS:
                    ToastUtil.show(DriverInfoActivity.this, "上传成功");
                    dismissProgressDialog();
                    break;
                case UPLOAD_PICTURE_FAIL:
                    dismissProgressDialog();
                    // The dialog cannot be cancelled by back or an outside tap, so the user has to
                    // pick cancel or upload.
                    new AlertDialog.Builder(DriverInfoActivity.this)
                            .setMessage("上传失败，是否重新上传")
                            .setNegativeButton(getString(R.string.cancel), null)
                            .setPositiveButton("上传", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    uploadDriverImgInfo();
                                }
                            }).setCancelable(false).create().show();
                    break;
            }
        }
    };
    /**
     * Handles the reply to the second, form-data request: only a "result" value equal to the
     * string "0" counts as success, while any other value, a missing key or a parse exception
     * posts the failure message; for example {"result":"2"} leads to the retry dialog.
     */
    private AbstractAsyncResponseListener upLoadInfoListener = new AbstractAsyncResponseListener() {
        @Override
        protected void onSuccess(JSONObject jsonObject) {
            super.onSuccess(jsonObject);
            Log.i(TAG, "onSuccess: " + jsonObject.toString());
            try {
                if (jsonObject.has("result")) {
                    String result = jsonObject.getString("result");
                    if (result.equals("0")) {
                        handler.sendEmptyMessage(UPLOAD_PICTURE_SUCCESS);
                        // The compressed file is deleted only after the final success, so a retry
                        // can still send it again.
                        CompressImageUtil.deletePictureFile(driverPath);
                    } else {
                        handler.sendEmptyMessage(UPLOAD_PICTURE_FAIL);
                    }
                } else {
                    handler.sendEmptyMessage(UPLOAD_PICTURE_FAIL);
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(UPLOAD_PICTURE_FAIL);
                e.printStackTrace();
            }
        }

        @Override
        protected void onFailure(Throwable throwable) {
            super.onFailure(throwable);
            handler.sendEmptyMessage(UPLOAD_PICTURE_FAIL);
        }

    };

    /**
     * First upload step: closes the preview, shows progress and sends the file at driverPath with
     * the user id; requestCallback continues the chain.
     */
    private void uploadDriverImgInfo() {
        dismissImgDialog();
        showProgressDialog("正在上传...");
        String UPOLOD_IMG_URL = gViewerApp.getServerAddress() + AppConfigs.getUploadImgUrl();
        RequestUtil.getInstance().uploadImage(UPOLOD_IMG_URL, driverPath, AppConfigs.useid, requestCallback);
    }

    /**
     * 0 for a camera picture and 1 for a gallery picture, set in onActivityResult and sent as the
     * "portraitSource" field.
     */
    private int portraitSource = 0;
    /**
     * Filled from the "fileUrl" of the file upload reply; if that key is absent, the previous
     * value (empty at first) is sent in the second step.
     */
    private String portrait = "";
    /**
     * Parses the file upload reply: with "result" equal to "0" it moves on to uploadDriverInfo,
     * otherwise or on a parse error it posts the failure message.
     */
    private RequestCallback requestCallback = new RequestCallback() {
        @Override
        public void onSuccess(String responseInfo) {
            try {
                Log.e(TAG, "onSuccess: " + responseInfo);
                JSONObject jsonObject = new JSONObject(responseInfo);
                if (jsonObject.has("result")) {
                    String result = jsonObject.getString("result");
                    if (result.equals("0")) {
                        if (jsonObject.has("fileUrl")) {
                            portrait = jsonObject.getString("fileUrl");
                        }
                        uploadDriverInfo();
                    } else {
                        handler.sendEmptyMessage(UPLOAD_PICTURE_FAIL);
                    }
                } else {
                    handler.sendEmptyMessage(UPLOAD_PICTURE_FAIL);
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(UPLOAD_PICTURE_FAIL);
                e.printStackTrace();
            }
        }

        @Override
        public void onError(String errorMsg) {
            Log.e(TAG, "onError: " + errorMsg);
            handler.sendEmptyMessage(UPLOAD_PICTURE_FAIL);
        }
    };

    /**
     * Second upload step: posts the driver id, user id, name, portrait URL and portrait source as
     * a UTF-8 form, with the reply going to upLoadInfoListener.
     */
    private void uploadDriverInfo() {
        try {
            String UPLOAD_IMG_INFO_URL = gViewerApp.getServerAddress() + AppConfigs.getUploadImgInfoUrl();
            List<NameValuePair> nvps = new ArrayList<>();
            // Concatenating with an empty string turns the numeric values into their decimal text.
            nvps.add(new BasicNameValuePair("id", "" + (driverBean.getID())));
            nvps.add(new BasicNameValuePair("userId", "" + AppConfigs.useid));
            nvps.add(new BasicNameValuePair("driverName", driverBean.getName()));
            nvps.add(new BasicNameValuePair("portrait", portrait));
            nvps.add(new BasicNameValuePair("portraitSource", "" + portraitSource));
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
            AsyncHttpClient.sendRequest(DriverInfoActivity.this, UPLOAD_IMG_INFO_URL, entity, upLoadInfoListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showPopwindow();
            }
        }
    }

    /**
     * Path of the raw picture, either the camera output or the gallery file.
     */
    private String driverSourcePath = "";
    /**
     * Path of the compressed copy that is previewed, uploaded and deleted after a successful
     * upload.
     */
    private String driverPath = "";
    /**
     * Last path segment of driverPath, as produced by the split in onActivityResult.
     */
    private String imageName = "";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 11:
                //拍照
                if (resultCode == RESULT_OK) {
                    try {
                        // The compressed file name needs the driver ID, so without a driver the
                        // picture is ignored.
                        if (driverBean == null) return;
                        // The compressed file is named from the driver ID, an underscore and a
                        // timestamp, for example "25_" followed by DateUtil's text for ID 25; the
                        // raw camera file is deleted afterwards because only the copy is used.
                        driverPath = CompressImageUtil.saveBitmap(driverSourcePath, driverBean.getID() + "_" + DateUtil.dateSwitchStringEx(new Date()));
                        CompressImageUtil.deletePictureFile(driverSourcePath);
                        String[] subImgSplit = driverPath.split("/");
                        // Takes the part after the last slash: "/a/b/25_x" gives "25_x".
                        imageName = subImgSplit[subImgSplit.length - 1];
                        portraitSource = 0;
                        showImgDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case  OPNE_SYSTEM_DICM_CODE:
                //系统相册
                if (resultCode == RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    // The MediaStore DATA column gives a file path, when the provider has one. That
                    // path is then compressed the same way as a camera picture.
                    String[] proj = {MediaStore.Images.Media.DATA};
                    Cursor actualImageCursor = getContentResolver().query(uri, proj, null, null, null);
                    String img_path = null;
                    // The path is read only when the cursor exists, has a row and has the DATA
                    // column.
                    if (actualImageCursor != null && actualImageCursor.moveToFirst() && actualImageCursor.getColumnIndex(proj[0]) >= 0) {
                        img_path = actualImageCursor.getString(actualImageCursor.getColumnIndex(proj[0]));
                    }
                    if (actualImageCursor != null) {
                        actualImageCursor.close();
                    }
                    // The stream copy always goes to the same cache file and replaces it each
                    // time; if copying fails, break leaves the switch, so no preview is shown.
                    if (img_path == null) {
                        // A provider without a file path: the picture is copied out of its stream first.
                        File picked = new File(getCacheDir(), "picked.jpg");
                        try (InputStream in = getContentResolver().openInputStream(uri)) {
                            Files.copy(in, picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                        img_path = picked.getPath();
                    }
                    // Unlike the camera branch, the source picture is not deleted after
                    // compression.
                    driverSourcePath = img_path;
                    Log.i(TAG, "onActivityResult: driverSourcePath = " + driverSourcePath);
                    driverPath = CompressImageUtil.saveBitmap(driverSourcePath, driverBean.getID() + "_" + DateUtil.dateSwitchStringEx(new Date()));
                    String[] subImgSplit = driverPath.split("/");
                    imageName = subImgSplit[subImgSplit.length - 1];
                    portraitSource = 1;
                    showImgDialog();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The dialog and its texts are set up once, but showImg runs on every call, so a new picture
     * replaces the previous one.
     */
    private void showImgDialog() {
        if (imgDialog == null) {
            imgDialog = new ImgDialog(this, this);
            imgDialog.setButtonCancleText(getString(R.string.cancel));
            imgDialog.setButtonConfirmText("提交");
            imgDialog.setTv("人脸录入");
        }
        showImg();
        if (imgDialog != null) {
            if (!imgDialog.isShowing()) {
                imgDialog.show();
            }
        }
    }

    /**
     * Glide loads the compressed file from disk, showing the loading drawable meanwhile and the
     * failure drawable if the file cannot be loaded.
     */
    private void showImg() {
        Log.i(TAG, "showImg: driverPath = " + driverPath);
        File file = new File(driverPath);
        Glide.with(this)
                .load(file)
                .apply(new RequestOptions()
                        .error(R.drawable.img_fail)
                        .placeholder(R.drawable.img_loading))
                .into(imgDialog.getImageView());
    }

    private void dismissImgDialog() {
        if (imgDialog != null) {
            if (imgDialog.isShowing()) {
                imgDialog.dismiss();
            }
        }
    }


    /**
     * The popup content and window are built once and reused; focusable and outside-touchable with
     * a background drawable let a tap outside close the popup.
     */
    private void showPopwindow() {
        if (contentView == null) {
            contentView = LayoutInflater.from(this).inflate(R.layout.popwindowlayout, null);
            btn_pop_camera = contentView.findViewById(R.id.btn_pop_camera);
            btn_pop_picture = contentView.findViewById(R.id.btn_pop_picture);
            btn_pop_cancel = contentView.findViewById(R.id.btn_pop_cancel);
            btn_pop_camera.setOnClickListener(this);
            btn_pop_picture.setOnClickListener(this);
            btn_pop_cancel.setOnClickListener(this);
        }
        if (popupWindow == null) {
            popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            //设置PopupWindow弹出窗体可点击
            popupWindow.setFocusable(true);
            //实例化一个ColorDrawable颜色为半透明
            ColorDrawable dw = new ColorDrawable(0xB0000000);
            //设置PopupWindow弹出窗体的背景
            popupWindow.setBackgroundDrawable(dw);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setTouchable(true);
            //PopupWindow弹出、消失动画
            popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        }
        if (popupWindow != null) {
            if (!popupWindow.isShowing()) {
                // Showing only when not already visible keeps repeated taps on the face row from
                // stacking popups.
                popupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
            }
        }
    }

    /**
     * Back first closes an open popup and consumes the key; otherwise the default handling runs
     * and the activity closes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            if (popupWindow != null) {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
