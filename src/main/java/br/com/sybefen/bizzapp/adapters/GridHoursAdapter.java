/*
 * Shows a list of strings as a grid of text cells. Each cell inflates the txt_grid_hours layout
 * once and keeps its TextView in a ViewHolder stored as the view's tag. A null list counts as
 * empty.
 */
package br.com.sybefen.bizzapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.sybefen.bizzapp.R;

import java.util.List;

/**
 * Adapter para hor√°rios
 */
public class GridHoursAdapter extends BaseAdapter {
    /**
     * Taken from the context's system service in the constructor and reused for every new cell.
     */
    private LayoutInflater mInflater;
    Context context;
    private List<String> items;

    public class ViewHolder {
        public TextView txtItemGridHours;
    }

    public GridHoursAdapter(Context context, List<String> items) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        // Positions outside 0 to size minus one give null instead of an exception; with three
        // items, position 3 or -1 returns null.
        if (items == null || (position < 0 || position >= getCount())) {
            return null;
        } else {
            return items.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the item's place in the list, not its
        // text.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no recycled cell, so the layout is inflated and its
        // holder created. Otherwise the holder saved in the tag is reused and findViewById is
        // skipped.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.txt_grid_hours, parent, false);
            holder = new ViewHolder();
            holder.txtItemGridHours = convertView.findViewById(R.id.txtItemGridHours);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.txtItemGridHours.setText(items.get(position));
        return convertView;
    }
}
