/*
 * Shows a static about screen whose notice text carries a clickable privacy-policy link, with a
 * back icon that closes the screen.
 */
package net.renvonia.cmsv6.view;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenranor.iCarView.R;

public class AboutUsActivity extends Activity implements View.OnClickListener {

	private ImageView iv_back;
	private TextView tv_about_us_tip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		initView();
		addListener();
	}

	private void addListener() {
		iv_back.setOnClickListener(this);
	}

	private void initView() {
		iv_back = findViewById(R.id.iv_back);
		tv_about_us_tip = findViewById(R.id.tv_about_us_tip);
		String text = "Example Tracking is a subsidiary of Sample Holdings and respects your privacy – please refer to the ";
		String link = "<a href='https://www.holdings.example/privacy-policy/'>Sample Holdings Privacy Policy</a>";
		String text1 = " for details on how we collect and use your personal information, with whom we share it, and your choices and rights in relation to your personal information.";
		// Html.fromHtml turns the anchor markup in the joined string into a URL span, so only the
		// middle part shows as link text.
		tv_about_us_tip.setText(Html.fromHtml(text + link + text1));
		// Without LinkMovementMethod the span is drawn but taps on it do nothing; this makes the
		// link open when tapped.
		tv_about_us_tip.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.iv_back){
			finish();
		}
	}
}
