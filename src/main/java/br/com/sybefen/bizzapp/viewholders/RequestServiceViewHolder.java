/*
 * Holds references to eleven Android widgets (two images and nine text labels) and exposes each
 * through a getter and setter pair. No widget is looked up, created or altered here. The
 * references are its only state, each set by its setter and read back unchanged by its getter,
 * with no required call order.
 */
package br.com.sybefen.bizzapp.viewholders;

import android.widget.ImageView;
import android.widget.TextView;

public class RequestServiceViewHolder {

    /**
     * All fields are null until their setters are called, so a getter used first returns null.
     */
    private ImageView imgPhoto;
    private ImageView imgChat;
    private TextView txtProfessionalName;
    private TextView txtProfession;
    private TextView txtRating;
    private TextView txtStatus;
    private TextView txtDate;
    private TextView txtQtdNotification;
    private TextView txtDateInclusion;
    private TextView txtMore;
    private TextView txtDataHoraAgendamento;

    /**
     * Hands back the stored widget itself, so text set on it through this reference appears on
     * that widget.
     */
    public TextView getTxtDataHoraAgendamento() {
        return txtDataHoraAgendamento;
    }

    /**
     * Stores the given reference as is; null is accepted and replaces any earlier widget.
     */
    public void setTxtDataHoraAgendamento(TextView txtDataHoraAgendamento) {
        this.txtDataHoraAgendamento = txtDataHoraAgendamento;
    }

    public ImageView getImgPhoto() {
        return imgPhoto;
    }

    public void setImgPhoto(ImageView imgPhoto) {
        this.imgPhoto = imgPhoto;
    }

    /**
     * Unlike imgPhoto, this second image reference is independent, and setting one never affects
     * the other.
     */
    public ImageView getImgChat() {
        return imgChat;
    }

    public void setImgChat(ImageView imgChat) {
        this.imgChat = imgChat;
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

    public TextView getTxtStatus() {
        return txtStatus;
    }

    public void setTxtStatus(TextView txtStatus) {
        this.txtStatus = txtStatus;
    }

    public TextView getTxtDate() {
        return txtDate;
    }

    public void setTxtDate(TextView txtDate) {
        this.txtDate = txtDate;
    }

    public TextView getTxtQtdNotification() {
        return txtQtdNotification;
    }

    public void setTxtQtdNotification(TextView txtQtdNotification) {
        this.txtQtdNotification = txtQtdNotification;
    }

    public TextView getTxtDateInclusion() {
        return txtDateInclusion;
    }

    public void setTxtDateInclusion(TextView txtDateInclusion) {
        this.txtDateInclusion = txtDateInclusion;
    }

    public TextView getTxtMore() {
        return txtMore;
    }

    public void setTxtMore(TextView txtMore) {
        this.txtMore = txtMore;
    }
}
