/*
 * Keeps references to thirteen Android widgets (one image, one rating bar, eight text labels, one
 * editable text field and two buttons) and hands each back through a getter and setter pair. It
 * creates, finds and changes no widget itself. Its only state is these references. Each one is
 * stored by its setter and returned unchanged by its getter, and the setters can be called in any
 * order.
 */
package br.com.sybefen.bizzapp.viewholders;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

public class ProfessionalViewHolder {

    /**
     * Every field starts as null and stays null until its setter runs, so a caller that reads a
     * getter before the matching setter gets null.
     */
    private ImageView imgPhoto;
    private RatingBar ratingBar;
    private TextView txtProfessionalName;
    private TextView txtProfession;
    private TextView txtRating;
    private TextView txtCommentary;
    private TextView txtDistance;
    private TextView txtDisponibilityNow;
    /**
     * The only editable widget held here; text the user types is read through the reference
     * returned by getEdtCommentary, since the holder keeps no copy of it.
     */
    private EditText edtCommentary;
    /**
     * The holder attaches no click listeners to either button, so any button behaviour has to be
     * wired through the returned references.
     */
    private Button btnCancel;
    private Button btnEvaluate;
    private TextView txtDtaAgendamento;
    private TextView txtMore;


    /**
     * Returns the same widget instance that was last passed to the setter, not a copy, so changes
     * made through it show on that widget.
     */
    public ImageView getImgPhoto() {
        return imgPhoto;
    }

    /**
     * Replaces the stored reference without any check; passing null clears it, and a later call
     * overwrites an earlier one.
     */
    public void setImgPhoto(ImageView imgPhoto) {
        this.imgPhoto = imgPhoto;
    }

    public RatingBar getRatingBar() {
        return ratingBar;
    }

    public void setRatingBar(RatingBar ratingBar) {
        this.ratingBar = ratingBar;
    }

    public TextView getTxtProfessionalName() {
        return txtProfessionalName;
    }

    public void setTxtProfessionalName(TextView txtProfessionalName) {
        this.txtProfessionalName = txtProfessionalName;
    }

    public TextView getTxtProfession() {
        return txtProfession;
    }

    public void setTxtProfession(TextView txtProfession) {
        this.txtProfession = txtProfession;
    }

    public TextView getTxtRating() {
        return txtRating;
    }

    public void setTxtRating(TextView txtRating) {
        this.txtRating = txtRating;
    }

    public TextView getTxtCommentary() {
        return txtCommentary;
    }

    public void setTxtCommentary(TextView txtCommentary) {
        this.txtCommentary = txtCommentary;
    }

    public TextView getTxtDistance() {
        return txtDistance;
    }

    public void setTxtDistance(TextView txtDistance) {
        this.txtDistance = txtDistance;
    }

    public TextView getTxtDisponibilityNow() {
        return txtDisponibilityNow;
    }

    public void setTxtDisponibilityNow(TextView txtDisponibilityNow) {
        this.txtDisponibilityNow = txtDisponibilityNow;
    }

    public EditText getEdtCommentary() {
        return edtCommentary;
    }

    public void setEdtCommentary(EditText edtCommentary) {
        this.edtCommentary = edtCommentary;
    }

    public Button getBtnCancel() {
        return btnCancel;
    }

    public void setBtnCancel(Button btnCancel) {
        this.btnCancel = btnCancel;
    }

    public Button getBtnEvaluate() {
        return btnEvaluate;
    }

    public void setBtnEvaluate(Button btnEvaluate) {
        this.btnEvaluate = btnEvaluate;
    }

    public TextView getTxtDtaAgendamento() {
        return txtDtaAgendamento;
    }

    public void setTxtDtaAgendamento(TextView txtDtaAgendamento) {
        this.txtDtaAgendamento = txtDtaAgendamento;
    }

    public TextView getTxtMore() {
        return txtMore;
    }

    public void setTxtMore(TextView txtMore) {
        this.txtMore = txtMore;
    }
}
