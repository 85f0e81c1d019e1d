/*
 * Shows one evidence file whose URL arrives in the intent extra "evidence_url", choosing the
 * widget once in init. isImage looks at the extension of the URL's path: an image is loaded into
 * the ImageView through Glide, and anything else is streamed into the VideoView with a
 * MediaController anchored to it. With an empty or missing URL only the title is set. The back
 * icon finishes the activity, and onDestroy stops the VideoView.
 */
package net.renvonia.cmsv6.view;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.fenranor.iCarViewUS.R;

import java.util.Locale;

import net.renvonia.cmsv6.base.AppBaseActivity;

/**
 * 查看报警证据
 * Shows one evidence file, the URL of the extra "evidence_url": an image (by its extension) with
 * Glide, anything else as a video in a VideoView with playback controls.
 */
public class WatchEviActivity extends AppBaseActivity implements View.OnClickListener {

    /**
     * Compared with an extension that is already lower-cased, so every entry here must stay lower
     * case.
     */
    private static final String[] IMAGE_EXTENSIONS = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};

    private ImageView ivViewBack;
    private TextView tvViewTitle;
    private ImageView ivEvidence;
    private VideoView vvEvidence;
    private String evidenceUrl;

    @Override
    protected int getViewResId() {
        return R.layout.activity_watch_evi;
    }

    @Override
    protected void init() {
        evidenceUrl = getIntent().getStringExtra("evidence_url");
        ivViewBack = (ImageView) findViewById(R.id.iv_view_back);
        tvViewTitle = (TextView) findViewById(R.id.tv_view_title);
        ivEvidence = (ImageView) findViewById(R.id.iv_evidence);
        vvEvidence = (VideoView) findViewById(R.id.vv_evidence);

        tvViewTitle.setText(R.string.title_watch_evidence);
        // Returns before either view's visibility is changed, so a missing extra leaves both views
        // as the layout inflated them.
        if (TextUtils.isEmpty(evidenceUrl)) {
            return;
        }
        if (isImage(evidenceUrl)) {
            ivEvidence.setVisibility(View.VISIBLE);
            vvEvidence.setVisibility(View.GONE);
            Glide.with(this).load(evidenceUrl).into(ivEvidence);
        } else {
            ivEvidence.setVisibility(View.GONE);
            vvEvidence.setVisibility(View.VISIBLE);
            // Anchoring the controller to the VideoView places its play, pause and seek bar over
            // the video when the user touches it.
            MediaController controller = new MediaController(this);
            controller.setAnchorView(vvEvidence);
            vvEvidence.setMediaController(controller);
            vvEvidence.setVideoURI(Uri.parse(evidenceUrl));
            vvEvidence.start();
        }
    }

    @Override
    protected void widgetListener() {
        super.widgetListener();
        ivViewBack.setOnClickListener(this);
    }

    /**
     * Decides by the extension of the URL's path, so "a/1.JPG?t=1" is an image.
     */
    private boolean isImage(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null) {
            path = url;
        }
        // With no dot there is no extension, so "/e/clip" counts as a video. A dot only in a
        // directory, as in "/a.b/clip", gives the extension "b/clip", which is also not an image.
        int dot = path.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        String ext = path.substring(dot + 1).toLowerCase(Locale.US);
        for (String imageExt : IMAGE_EXTENSIONS) {
            if (imageExt.equals(ext)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_view_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called whether an image or a video was shown; the VideoView was always looked up in
        // init.
        vvEvidence.stopPlayback();
    }
}
