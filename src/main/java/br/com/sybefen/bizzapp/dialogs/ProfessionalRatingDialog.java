/*
 * Shows a rating form for a professional, filled in from a ProfessionalPojo, and posts the chosen
 * stars and comment to evaluation/save through GeneralRestful. The constructor builds the progress
 * dialog and REST client with this object as the callback, so getParameters supplies the request
 * body and onSucess, onError or isOffline receive the outcome. The caller hears the result through
 * OptionsDialogIntf.execute: -1 when the user backs out, 1 after a successful save. openDialog
 * must run before any listener or callback touches the views or the AlertDialog field.
 */
package br.com.sybefen.bizzapp.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.sybefen.bizzapp.BizzappApplication;
import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.activities.OfflineActivity;
import br.com.sybefen.bizzapp.pojos.ProfessionalPojo;
import br.com.sybefen.bizzapp.pojos.RestResultPojo;
import br.com.sybefen.bizzapp.rest.CallbackRestful;
import br.com.sybefen.bizzapp.rest.GeneralRestful;
import br.com.sybefen.bizzapp.utils.FileUtils;

import com.android.volley.Request;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfessionalRatingDialog extends AbstractDialog implements CallbackRestful {

    private Activity activity;
    private ProfessionalPojo professionalPojo;
    private OptionsDialogIntf classCallback;
    private AlertDialog dialog;

    private ImageButton ibtnBack;
    private ImageView imgPhoto;
    private TextView txtProfessionalName;
    private TextView txtProfession;
    private TextView txtRatingAppliedByClient;
    private RatingBar ratingBar;
    private EditText editCommentary;
    private Button btnSendRating;

    private GeneralRestful generalRestful;

    /**
     * Only stores references and builds helpers; no views exist until openDialog inflates the
     * layout.
     */
    public ProfessionalRatingDialog(Activity activity, OptionsDialogIntf classCallback, ProfessionalPojo professionalPojo) {

        this.activity = activity;
        this.classCallback = classCallback;
        this.professionalPojo = professionalPojo;

        // Dialog de progresso
        progressDialog = new CustomProgressDialog(this.activity, this.activity.getString(R.string.loading), true);

        this.generalRestful = new GeneralRestful(this.activity, this);
    }

    public void openDialog() {
        this.context = this.activity;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        viewRoot = activity.getLayoutInflater().inflate(R.layout.dialog_professional_rating, null);

        findViewsByIds(viewRoot);
        addListeners();
        setLabels();

        // A RatingBar progress drawable is a three-layer list of background, secondary progress
        // and progress. Empty and partial stars are therefore gray and filled stars yellow.
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        stars.getDrawable(0).setColorFilter(activity.getResources().getColor(R.color.colorGray), PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(1).setColorFilter(activity.getResources().getColor(R.color.colorGray), PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(2).setColorFilter(activity.getResources().getColor(R.color.colorYellow), PorterDuff.Mode.SRC_ATOP);

        builder.setView(viewRoot);

        // create makes the window available, so getWindow here returns the window whose gravity is
        // set.
        dialog = builder.create();
        dialog.getWindow().setGravity(Gravity.TOP);
        dialog.show();
    }

    private void findViewsByIds(View viewRoot) {
        ibtnBack = viewRoot.findViewById(R.id.ibtnBack);
        imgPhoto = viewRoot.findViewById(R.id.imgPhoto);
        txtProfessionalName = viewRoot.findViewById(R.id.txtProfessionalName);
        txtProfession = viewRoot.findViewById(R.id.txtProfession);
        txtRatingAppliedByClient = viewRoot.findViewById(R.id.txtRatingAppliedByClient);
        ratingBar = viewRoot.findViewById(R.id.ratingBar);
        editCommentary = viewRoot.findViewById(R.id.editCommentary);
        btnSendRating = viewRoot.findViewById(R.id.btnSendRating);
    }

    private void addListeners() {

        ibtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses first, then reports -1, meaning nothing was saved.
                dialog.dismiss();
                classCallback.execute(-1);
            }
        });

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float valor, boolean fromUser) {
                // The cast truncates half stars, so a 3.5 rating shows as 3.
                txtRatingAppliedByClient.setText(activity.getString(R.string.qtd_stars_marked, (int) valor));
            }
        });

        editCommentary.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideSoftKeyboard(activity, v);
                }
            }
        });

        btnSendRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The caller's pojo is changed before the request is sent, so it already holds the
                // new rating, comment and header even if the post later fails.
                professionalPojo.setRating(BigDecimal.valueOf(ratingBar.getRating()));
                professionalPojo.setCommentary(editCommentary.getText().toString());
                professionalPojo.setRatedByClient(true);
                professionalPojo.setHeaderRatingList(activity.getString(R.string.professionals_rated_by_you));

                progressDialog.show();

                // Call id 0 is the id getParameters and onSucess match on.
                generalRestful.execute(Request.Method.POST, "evaluation/save", 0);
            }
        });
    }

    private void setLabels() {

        FileUtils.processImageWithGlide(activity, imgPhoto, professionalPojo.getUrlPhoto(), 300, 400, true);

        txtProfessionalName.setText(professionalPojo.getName());
        txtProfession.setText(professionalPojo.getProfession().getDesProfession());
        // A null rating shows 0 and leaves the bar empty; intValue truncates, so 4.7 shows as 4
        // stars while the bar shows 4.7.
        txtRatingAppliedByClient.setText(activity.getString(R.string.qtd_stars_marked, professionalPojo.getRating() != null ? professionalPojo.getRating().intValue() : 0));
        ratingBar.setRating(professionalPojo.getRating() != null ? professionalPojo.getRating().floatValue() : 0f);
    }

    @Override
    public JSONObject getParameters(Integer... calls) throws JSONException {

        // Reads calls[0], so at least one id must be passed; any id other than 0 gets a null body.
        if (calls[0] == 0) {
            JSONObject obj = new JSONObject();
            obj.put("seqSolicitacao", professionalPojo.getSeqSolicitacao());
            obj.put("codUserProfissional", professionalPojo.getCodUserProfissional());
            obj.put("codUsuario", BizzappApplication.getInstance().getUsuarioLogado().getCodUsuario());
            // numNota is the BigDecimal taken from the rating bar float, e.g. 4.5f becomes 4.5.
            obj.put("numNota", professionalPojo.getRating());
            obj.put("txtObs", professionalPojo.getCommentary());

            return obj;
        }

        return null;
    }

    @Override
    public Object json2Object(Object resultObj, Integer... calls) throws JSONException {
        // The response body is not converted; onSucess only needs the call id.
        return null;
    }

    @Override
    public void onSucess(Object obj, Integer... calls) {

        // The progress dialog closes before the form, then 1 tells the caller the rating was
        // saved.
        if (calls[0] == 0) {

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            dialog.dismiss();
            this.classCallback.execute(1);
        }
    }

    @Override
    public void onError(RestResultPojo pojo, Integer... calls) {

        // The form itself stays open, so the user can correct the input and send again.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Chooses the toast text in order: the message text, then msgStatus, then the generic
        // service error shown for longer.
        if (pojo != null) {
            if (pojo.getMessage() != null) {
                Toast.makeText(activity, pojo.getMessage().getDsMessage(), Toast.LENGTH_SHORT).show();

            } else {
                Toast.makeText(activity, pojo.getMsgStatus(), Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(activity, R.string.generic_service_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void isOffline() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Intent it = new Intent(activity, OfflineActivity.class);
        activity.startActivity(it);
    }
}
