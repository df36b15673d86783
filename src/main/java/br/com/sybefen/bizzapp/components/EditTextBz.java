package br.com.sybefen.bizzapp.components;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.utils.ConverterUtil;

/**
 * A field with its error label: invalid shows the label and a red border, valid hides the label
 * (keeping its space) and restores the normal background.
 */
public class EditTextBz extends AppCompatEditText {

    private TextView label;

    public EditTextBz(Context context) {
        super(context);
    }

    public EditTextBz(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextBz(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLabel(TextView label) {
        this.label = label;
    }

    public void setInvalid() {
        setState(R.drawable.edit_round_shape_white_translucent_border_red, View.VISIBLE);
    }

    public void setInvalid(String message) {
        if (label != null) {
            label.setText(message);
        }
        setInvalid();
    }

    public void setValid() {
        setState(R.drawable.default_edittext_empty_background, View.INVISIBLE);
    }

    private void setState(int background, int labelVisibility) {
        setBackgroundResource(background);
        // A new background can replace the padding, so it is set again.
        int padding = ConverterUtil.convertDpToPixels(10.0F, getContext());
        setPadding(padding, padding, padding, padding);
        if (label != null) {
            label.setVisibility(labelVisibility);
        }
    }
}
