package br.com.sybefen.bizzapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.pojos.ItemMenuPojo;

import java.util.List;

/**
 * Category rows of MenuActivity: the category's drawable and title.
 */
public class ListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<ItemMenuPojo> items;

    public ListAdapter(Context context, List<ItemMenuPojo> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public ItemMenuPojo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        Integer id = items.get(position).getId();
        return id != null ? id : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_menu, parent, false);
        }

        ItemMenuPojo item = items.get(position);
        ImageView imgCategory = convertView.findViewById(R.id.imgCategory);
        TextView txtCategory = convertView.findViewById(R.id.txtCategory);
        imgCategory.setImageResource(item.getImage());
        txtCategory.setText(item.getTitle());

        return convertView;
    }
}
