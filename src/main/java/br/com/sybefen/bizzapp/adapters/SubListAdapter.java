/*
 * Shows submenu items in a single-choice checkbox list with text filtering that highlights
 * matches. The shown list is the caller's own list, and filter clears and refills it from
 * itemsBackup, a copy taken at construction. The selection is kept as a position. A row click
 * toggles it and notifies the callback only when selecting, and filter moves that position to the
 * same item in the filtered list. getView marks each case-insensitive occurrence of the last
 * filter text with a yellow background.
 */
package br.com.sybefen.bizzapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.pojos.ItemSubmenuPojo;
import br.com.sybefen.bizzapp.rest.CallbackNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubListAdapter  extends ArrayAdapter<ItemSubmenuPojo> {
    private List<ItemSubmenuPojo> items;
    /**
     * Snapshot of the items at construction. Items added to the caller's list later are dropped by
     * the next call to filter.
     */
    private ArrayList<ItemSubmenuPojo> itemsBackup;
    private LayoutInflater mInflater;
    private CallbackNotification callbackNotification;
    /**
     * NO_POSITION means nothing is selected. getItem returns null for it, which filter relies on.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private String textFilter = "";

    public class ViewHolder {
        public TextView textTitle;
        public LinearLayout container;
        public CheckBox checkBox;
    }


    public SubListAdapter(Activity activity, List<ItemSubmenuPojo> resultsItems, CallbackNotification callbackNotification){
        super(activity, 0, resultsItems);
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.callbackNotification = callbackNotification;
        items = resultsItems;
        itemsBackup = new ArrayList<>(resultsItems);
    }

    @Override
    public int getCount() {
        if (items != null)
            return items.size();
        else
            return 0;
    }

    @Override
    public ItemSubmenuPojo getItem(int pos){
        if (items != null && pos >= 0 && pos < getCount())
            return items.get(pos);
        else
            return null;
    }

    @Override
    public long getItemId(int position){
        // Ids come from the items, and an out-of-range position yields 0.
        if (items != null && position >= 0 && position < getCount())
            return items.get(position).getId();
        else
            return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null){
            convertView = mInflater.inflate(R.layout.item_submenu, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.container = convertView.findViewById(R.id.container);
            viewHolder.textTitle = convertView.findViewById(R.id.sub_item_text);
            viewHolder.checkBox = convertView.findViewById(R.id.checkbox);
            convertView.setTag(viewHolder);
        }
        else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

         // Coloca o CheckBox com o valor da ultima posição selecionada
        viewHolder.checkBox.setTag(position);
        // Both states are set explicitly because a recycled view may still be checked from another
        // position.
        if (position == selectedPosition)
            viewHolder.checkBox.setChecked(true);
        else
            viewHolder.checkBox.setChecked(false);


        // Replaced on every bind so the listener captures this row's position and checkbox.
        viewHolder.container.setOnClickListener(onStateChangedListener(viewHolder.checkBox, position));

        ItemSubmenuPojo item = items.get(position);
        viewHolder.textTitle.setText(item.getTitle());

        // Verifica se o título é nulo.
        String t = item.getTitle();
        if (t != null) {
            // cria um SpannableStringBuilder para trabalhar com cores
            SpannableStringBuilder sb = new SpannableStringBuilder(t);
            // nota: CASE_INSENSITIVE para deixar a busca case insensitive; o filtro é tratado como texto literal
            Pattern p = Pattern.compile(Pattern.quote(textFilter), Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(t);
            // Every match gets its own span, so the filter "an" on "Banana" highlights the ranges
            // 1-3 and 3-5.
            while (m.find()) {
                // aplica a cor desejada no span
                BackgroundColorSpan fcs = new BackgroundColorSpan(Color.YELLOW);
                // altera o texto
                sb.setSpan(fcs, m.start(), m.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            // Replaces the plain title set above with the highlighted version.
            viewHolder.textTitle.setText(sb);
        }

        return convertView;
    }


    /**
     * A checked row is deselected without the callback. An unchecked row becomes the selection and
     * fires the callback. A full refresh then redraws every row, which unchecks the previously
     * selected one.
     */
    private View.OnClickListener onStateChangedListener(final CheckBox checkBox, final int position) {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (checkBox.isChecked()){
                	selectedPosition = RecyclerView.NO_POSITION;
                }
                else {
                	selectedPosition = position;
                    callbackNotification.execute();
                }
                notifyDataSetChanged();
            }
        };
    }

    public void filter(String textFilter) {
        if (textFilter == null) {
            // A null filter leaves the list, the highlight text and the selection unchanged.
            return;
        }

        // The field keeps the text as typed for highlighting, which is case-insensitive anyway.
        // The lowercased local is used for matching.
        this.textFilter = textFilter;
        textFilter = textFilter.toLowerCase();
        // The selection follows its item into the new list, or is cleared when it is filtered out.
        ItemSubmenuPojo selectedItem = getItem(selectedPosition);
        items.clear();
        if (textFilter.length() == 0) {
            items.addAll(itemsBackup);
        } else {
            for (ItemSubmenuPojo item : itemsBackup) {
                if (item.getTitle().toLowerCase().contains(textFilter)) {
                    items.add(item);
                }
            }
        }
        // For example, an item selected at position 4 that ends up at index 1 after filtering
        // gives 1. If it is filtered out, indexOf returns -1, which equals NO_POSITION.
        selectedPosition = selectedItem != null ? items.indexOf(selectedItem) : RecyclerView.NO_POSITION;
        notifyDataSetChanged();
    }

    /**
     * Returns the index within the currently shown, possibly filtered, list, or null when no item
     * has that id.
     */
    public Integer getIndexByCodSubcategory(Integer codSubcategory){
        for (ItemSubmenuPojo itemSubmenuPojo: items) {
            if (itemSubmenuPojo.getId().equals(codSubcategory))
                return items.indexOf(itemSubmenuPojo);
        }

        return null;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Nothing is redrawn here, so the caller must refresh the list for the checkboxes to follow.
     * Positions refer to the currently shown list.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Returns the live list that filter clears and refills, not a copy.
     */
    public List<ItemSubmenuPojo> getItems() {
        return items;
    }
}
