/*
 * Gives list-backed adapters the counting and lookup that BaseAdapter needs, and routes getView to
 * the subclass's getItemView. The list is held by reference. getCount treats a null list as empty,
 * while getItem would throw on it. Item ids are just positions, so they change whenever rows move.
 */
package net.renvonia.cmsv6.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over the caller's own list instance: the caller changes that list and then calls
 * notifyDataSetChanged. Subclasses only build the row in getItemView.
 */
public abstract class AppBaseAdapter<T> extends BaseAdapter {

    protected Context context;
    protected LayoutInflater inflater;
    protected List<T> list;

    public AppBaseAdapter(Context context, List<T> list) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    public List<T> getList() {
        return list;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent);
    }

    public abstract View getItemView(int position, View view, ViewGroup parent);
}
