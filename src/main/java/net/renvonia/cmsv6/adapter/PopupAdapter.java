/*
 * Lists saved UserInfo sign-ins in the order of the given list. The row position is set as an
 * Integer tag on tv_account, so the CallBack can read it from the clicked view and index the same
 * list.
 */
package net.renvonia.cmsv6.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenranor.iCarViewUS.R;

import java.util.ArrayList;

import net.renvonia.cmsv6.base.AppBaseAdapter;
import net.renvonia.cmsv6.impl.CallBack;
import net.renvonia.cmsv6.model.UserInfo;

/**
 * The saved-accounts drop-down of the login screen. Each row's tv_account is tagged with its
 * position; a click on it goes to the CallBack.
 */
public class PopupAdapter extends AppBaseAdapter<UserInfo> {
	private CallBack mCallBack;

	public PopupAdapter(Context context, ArrayList<UserInfo> list, CallBack callBack) {
		super(context, list);
		mCallBack = callBack;
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_popup_account, parent, false);
		}
		UserInfo info = list.get(position);
		TextView tvAccount = (TextView) convertView.findViewById(R.id.tv_account);
		String text = info.getName();
		if (info.getServer() != null && !info.getServer().isEmpty()) {
			text += "  (" + info.getServer() + ")";
		}
		tvAccount.setText(text);
		// Reset on every bind because a recycled row would otherwise carry the old position.
		tvAccount.setTag(Integer.valueOf(position));
		tvAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallBack.click(v);
			}
		});
		return convertView;
	}
}
