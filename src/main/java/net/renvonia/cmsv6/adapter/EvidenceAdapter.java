package net.renvonia.cmsv6.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenranor.iCarViewUS.R;

import java.util.ArrayList;

import net.renvonia.cmsv6.base.AppBaseAdapter;

/**
 * 报警证据适配器
 * One row per evidence URL (image or video), showing the file name of the URL.
 */
public class EvidenceAdapter extends AppBaseAdapter<String> {

    public EvidenceAdapter(Context context, ArrayList<String> list) {
        super(context, list);
    }

    @Override
    public View getItemView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.item_evidence_layout, parent, false);
        }
        TextView tvName = (TextView) view.findViewById(R.id.item_evidence_name);
        tvName.setText(getFileName(list.get(position)));
        return view;
    }

    /**
     * The last path segment, e.g. "http://host/evidence/a/1.jpg?x=1" gives "1.jpg"; the whole text
     * when the URL has no path.
     */
    private String getFileName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String name = Uri.parse(url).getLastPathSegment();
        return TextUtils.isEmpty(name) ? url : name;
    }
}
