/*
 * Binds the second level of the alarm push list: one row per AlarmTreeChild, showing its name and
 * a ToggleButton. The adapter is itself the listener for every toggle and writes each new checked
 * state back into the item stored in the button's tag. The list it was given therefore ends up
 * holding the user's choices.
 */
package net.renvonia.cmsv6.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenranor.iCarView.R;

import java.util.List;

import net.renvonia.cmsv6.base.AppBaseAdapter;
import net.renvonia.cmsv6.bean.AlarmTreeChild;
import net.renvonia.cmsv6.util.BuildConfig;

/**
 * 报警推送第二层 适配器
 *
 */
public class AlarmPushItemAdapter extends AppBaseAdapter<AlarmTreeChild> implements CompoundButton.OnCheckedChangeListener {

    public AlarmPushItemAdapter(Context context, List<AlarmTreeChild> list) {
        super(context, list);
    }

    @Override
    public View getItemView(final int position, View view, ViewGroup parent) {

        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_alarm_push_list_layout, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        AlarmTreeChild item = list.get(position);
        // The tag is set before the listener and setChecked, so a change fired while a recycled
        // row is rebound writes to this position's item rather than to the row's previous one.
        holder.toggleButton.setTag(item);
        holder.toggleButton.setOnCheckedChangeListener(this);
        holder.itemsTitle.setText(item.name);
        // The listener is already attached, so this call may fire onCheckedChanged, which only
        // copies item.check back into the same item.
        holder.toggleButton.setChecked(item.check);
        BuildConfig.setToggleButtonBg(context,holder.toggleButton);
        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AlarmTreeChild bean = (AlarmTreeChild) buttonView.getTag();
        // A button without an AlarmTreeChild tag is ignored.
        if (bean == null)
            return;
        bean.check = isChecked;
    }

    public class ViewHolder {
        ToggleButton toggleButton;
        TextView itemsTitle;

        public ViewHolder(View view) {
            toggleButton = view.findViewById(R.id.cb_alarm_enable);
            itemsTitle = view.findViewById(R.id.tv_alarm_name);
        }
    }
}
