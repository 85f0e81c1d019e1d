/*
 * Binds the top level of a two-level alarm push list: each AlarmTree row shows its name and hosts
 * a NoScrollListView whose AlarmPushItemAdapter lists that group's children. A fresh child adapter
 * is built on every bind, so the nested rows reflect the group's current children list.
 */
package net.renvonia.cmsv6.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenranor.iCarView.R;

import java.util.List;

import net.renvonia.cmsv6.base.AppBaseAdapter;
import net.renvonia.cmsv6.bean.AlarmTree;
import net.renvonia.cmsv6.view.ui.NoScrollListView;

/**
 * 报警推送第一层 适配器
 *
 */
public class AlarmPushAdapter extends AppBaseAdapter<AlarmTree> {

    /**
     * Set through setOnItemClickListener and null until a caller sets it.
     */
    private OnItemClickListener onItemClickListener;

    public AlarmPushAdapter(Context context, List<AlarmTree> list) {
        super(context, list);
    }

    @Override
    public View getItemView(final int position, View view, ViewGroup parent) {

        ViewHolder holder;
        // A null view is inflated and tagged with its holder; otherwise the holder stored in the
        // recycled view's tag is reused, which saves repeated findViewById lookups.
        if (view == null) {
            view = inflater.inflate(R.layout.item_alarm_push_layout, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final AlarmTree dto = list.get(position);
        holder.itemTvTitle.setText(dto.name);
        // Groups with null or empty children return here, after clearing a recycled row's child adapter.
        if (dto.children == null || dto.children.size() == 0) {
            holder.itemViewList.setAdapter(null);
            return view;
        }
        // The child adapter wraps dto.children directly, so toggles made in the nested list change
        // the AlarmTreeChild objects held by this group.
        AlarmPushItemAdapter itemAdapter = new AlarmPushItemAdapter(context, dto.children);
        holder.itemViewList.setAdapter(itemAdapter);

        return view;
    }


    public class ViewHolder {
        private TextView itemTvTitle;
        private NoScrollListView itemViewList;


        public ViewHolder(View view) {
            itemTvTitle = view.findViewById(R.id.item_tv_title);
            itemViewList = view.findViewById(R.id.item_view_list);

        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onChildItemClick(int position, int pos);
    }


}
