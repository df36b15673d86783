/*
 * Holds one text label reference, null until setTxtTitle stores it, returned unchanged by
 * getTxtTitle.
 */
package br.com.sybefen.bizzapp.viewholders;

import android.widget.TextView;

public class SectionListViewHolder {
    private TextView txtTitle;

    public TextView getTxtTitle() {
        return txtTitle;
    }

    public void setTxtTitle(TextView txtTitle) {
        this.txtTitle = txtTitle;
    }
}
