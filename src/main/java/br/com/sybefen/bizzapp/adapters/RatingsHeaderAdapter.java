/*
 * Builds a sticky-header list of professionals split into a section still to rate and a section
 * already rated by the client, and sends new ratings to the server. Each item becomes one of three
 * rows: a "more" row when its textView is set, an editable rating form when not yet rated, or a
 * read-only rated row. Pressing evaluate stores the item in professionalPojoToRate, shows the
 * progress dialog and starts a POST with request code 0; this adapter is the callback given to
 * generalRestful, and getParameters and onSucess act only on that code. After a successful save
 * the item is marked rated, given the rated section title and handed back through
 * getOnClickMethods.toRemove.
 */
package br.com.sybefen.bizzapp.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.sybefen.bizzapp.BizzappApplication;
import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.activities.OfflineActivity;
import br.com.sybefen.bizzapp.dialogs.CustomProgressDialog;
import br.com.sybefen.bizzapp.pojos.ProfessionalPojo;
import br.com.sybefen.bizzapp.pojos.RestResultPojo;
import br.com.sybefen.bizzapp.rest.CallbackRestful;
import br.com.sybefen.bizzapp.rest.GeneralRestful;
import br.com.sybefen.bizzapp.rest.GetOnClickMethods;
import br.com.sybefen.bizzapp.utils.ConverterUtil;
import br.com.sybefen.bizzapp.utils.FileUtils;
import br.com.sybefen.bizzapp.viewholders.ProfessionalViewHolder;
import br.com.sybefen.bizzapp.viewholders.SectionListViewHolder;

import com.android.volley.Request;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class RatingsHeaderAdapter extends BaseAdapter implements StickyListHeadersAdapter, CallbackRestful {
	private Activity activity;
	private List<ProfessionalPojo> listRatings;
	private GetOnClickMethods getOnClickMethods;
	private GeneralRestful generalRestful;
	private CustomProgressDialog progressDialog;
	/**
	 * Set just before each save request and read by getParameters and onSucess, so it holds the
	 * most recently submitted item.
	 */
	private ProfessionalPojo professionalPojoToRate;

	public RatingsHeaderAdapter(Activity activity, GetOnClickMethods getOnClickMethods, List<ProfessionalPojo> listRatings) {
		this.activity = activity;
		this.getOnClickMethods = getOnClickMethods;
		this.listRatings = listRatings;
		generalRestful = new GeneralRestful(activity, this);
		progressDialog = new CustomProgressDialog(activity, activity.getString(R.string.loading), true);
	}

	@Override
	public int getCount() {
		return listRatings.size();
	}

	@Override
	public Object getItem(int position) {
		return listRatings.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// One-element arrays let the anonymous listeners below reach the holder, since a local
		// they capture must be final.
		final View[] view = {convertView};
		final ProfessionalViewHolder[] holder = new ProfessionalViewHolder[1];
		final ProfessionalPojo professionalPojo = (ProfessionalPojo) getItem(position);
		if (professionalPojo.getTextView() != null) {
			// Each of the three layouts stores its holder under its own layout id as tag key, so a
			// recycled view of another layout has no tag under this key and a fresh view is
			// inflated instead.
			if (view[0] != null && view[0].getTag(R.layout.btn_more) != null) {
				holder[0] = (ProfessionalViewHolder) view[0].getTag(R.layout.btn_more);
			} else {
				view[0] = activity.getLayoutInflater().inflate(R.layout.btn_more, null);
				holder[0] = new ProfessionalViewHolder();
				holder[0].setTxtMore((TextView) view[0].findViewById(R.id.more));
				view[0].setTag(R.layout.btn_more, holder[0]);
			}
			// Set on every bind: a recycled "more" row may come from the other section.
			if (! professionalPojo.isRatedByClient()) {
				holder[0].getTxtMore().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getOnClickMethods.moreToDo();
					}
				});
			} else {
				holder[0].getTxtMore().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getOnClickMethods.moreDone();
					}
				});
			}
		} else {
			if (! professionalPojo.isRatedByClient()) {
				if (view[0] != null && view[0].getTag(R.layout.item_to_rate_professional) != null) {
					holder[0] = (ProfessionalViewHolder) view[0].getTag(R.layout.item_to_rate_professional);
				} else {
					view[0] = activity.getLayoutInflater().inflate(R.layout.item_to_rate_professional, null);
					holder[0] = new ProfessionalViewHolder();
					holder[0].setImgPhoto((ImageView) view[0].findViewById(R.id.imgPhoto));
					holder[0].setRatingBar((RatingBar) view[0].findViewById(R.id.ratingBar));
					holder[0].setTxtProfession((TextView) view[0].findViewById(R.id.txtProfession));
					holder[0].setTxtProfessionalName((TextView) view[0].findViewById(R.id.txtProfessionalName));
					holder[0].setEdtCommentary((EditText) view[0].findViewById(R.id.edtCommentary));
					holder[0].setBtnCancel((Button) view[0].findViewById(R.id.btnCancel));
					holder[0].setBtnEvaluate((Button) view[0].findViewById(R.id.btnEvaluate));
					holder[0].setTxtDtaAgendamento((TextView) view[0].findViewById(R.id.txtDtaAgendamento));
					view[0].setTag(R.layout.item_to_rate_professional, holder[0]);
				}
				FileUtils.processImageWithGlide(activity, holder[0].getImgPhoto(), professionalPojo.getUrlPhoto(), 300, 400, true);
				holder[0].getTxtProfession().setText(professionalPojo.getProfession().getDesProfession());
				holder[0].getTxtProfessionalName().setText(professionalPojo.getName());
				if (professionalPojo.getDtaAgendamento() != null) {
					String executedIn = activity.getString(R.string.executed_in) + " " +
							ConverterUtil.toString(professionalPojo.getDtaAgendamento(), ConverterUtil.DIA_MES_ANO);
					holder[0].getTxtDtaAgendamento().setText(executedIn);
				} else {
					holder[0].getTxtDtaAgendamento().setText("");
				}
				// Layers 0 and 1 of the RatingBar progress drawable are the empty and secondary
				// stars, tinted gray; layer 2 is the filled stars, tinted yellow.
				LayerDrawable stars = (LayerDrawable) holder[0].getRatingBar().getProgressDrawable();
				stars.getDrawable(0).setColorFilter(activity.getResources().getColor(R.color.colorGray), PorterDuff.Mode.SRC_ATOP);
				stars.getDrawable(1).setColorFilter(activity.getResources().getColor(R.color.colorGray), PorterDuff.Mode.SRC_ATOP);
				stars.getDrawable(2).setColorFilter(activity.getResources().getColor(R.color.colorYellow), PorterDuff.Mode.SRC_ATOP);
				// Writes each star change straight to the item, so a rating picked before
				// scrolling is restored when the row is rebound.
				holder[0].getRatingBar().setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

					@Override
					public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
						professionalPojo.setRating(BigDecimal.valueOf(ratingBar.getRating()));
					}
				});
				// A recycled row shows this item's stars and comment, not the previous item's.
				holder[0].getRatingBar().setRating(professionalPojo.getRating() != null ? professionalPojo.getRating().floatValue() : 0);
				holder[0].getEdtCommentary().setText(professionalPojo.getCommentary());
				holder[0].getBtnCancel().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Resets only the widgets; the rating reset also reaches the change
						// listener above, which stores 0 on the item.
						holder[0].getRatingBar().setRating(0);
						holder[0].getEdtCommentary().setText("");
					}
				});
				holder[0].getBtnEvaluate().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Rating taken from the bar, e.g. 3.5 stars gives BigDecimal 3.5; zero is
						// rejected with a toast and nothing is sent.
						BigDecimal rating = BigDecimal.valueOf(holder[0].getRatingBar().getRating());
						if (rating.compareTo(BigDecimal.ZERO) == 0) {
							//No rate zero
							Toast.makeText(activity, activity.getString(R.string.no_rate_zero), Toast.LENGTH_SHORT).show();
							return;
						}
						professionalPojo.setRating(rating);
						professionalPojo.setCommentary(holder[0].getEdtCommentary().getText().toString());
						professionalPojoToRate = professionalPojo;
						// Dismissed again in onSucess or onError.
						progressDialog.show();
						generalRestful.execute(Request.Method.POST, "evaluation/save", 0);
					}
				});
			} else {
				if (view[0] != null && view[0].getTag(R.layout.item_rated_professional) != null) {
					holder[0] = (ProfessionalViewHolder) view[0].getTag(R.layout.item_rated_professional);
				} else {
					view[0] = activity.getLayoutInflater().inflate(R.layout.item_rated_professional, null);
					holder[0] = new ProfessionalViewHolder();
					holder[0].setImgPhoto((ImageView) view[0].findViewById(R.id.imgPhoto));
					holder[0].setRatingBar((RatingBar) view[0].findViewById(R.id.ratingBar));
					holder[0].setTxtRating((TextView) view[0].findViewById(R.id.txtRating));
					holder[0].setTxtProfession((TextView) view[0].findViewById(R.id.txtProfession));
					holder[0].setTxtProfessionalName((TextView) view[0].findViewById(R.id.txtProfessionalName));
					holder[0].setTxtCommentary((TextView) view[0].findViewById(R.id.txtCommentary));
					holder[0].setTxtDtaAgendamento((TextView) view[0].findViewById(R.id.txtDtaAgendamento));
					view[0].setTag(R.layout.item_rated_professional, holder[0]);
				}
				FileUtils.processImageWithGlide(activity, holder[0].getImgPhoto(), professionalPojo.getUrlPhoto(), 300, 400, true);
				holder[0].getRatingBar().setRating(professionalPojo.getRating() != null ? professionalPojo.getRating().floatValue() : 0);
				// intValue truncates, so a 4.5 rating reads "4/5" while the bar shows four and a
				// half stars.
				String rating = (professionalPojo.getRating() != null ? professionalPojo.getRating().intValue() : 0) + "/5";
				holder[0].getTxtRating().setText(rating);
				holder[0].getTxtProfession().setText(professionalPojo.getProfession().getDesProfession());
				holder[0].getTxtProfessionalName().setText(professionalPojo.getName());
				holder[0].getTxtCommentary().setText(professionalPojo.getCommentary());
				if (professionalPojo.getDtaAgendamento() != null) {
					String executedIn = activity.getString(R.string.executed_in) + " " +
							ConverterUtil.toString(professionalPojo.getDtaAgendamento(), ConverterUtil.DIA_MES_ANO);
					holder[0].getTxtDtaAgendamento().setText(executedIn);
				} else {
					holder[0].getTxtDtaAgendamento().setText("");
				}
				LayerDrawable stars = (LayerDrawable) holder[0].getRatingBar().getProgressDrawable();
				stars.getDrawable(0).setColorFilter(activity.getResources().getColor(R.color.colorGray), PorterDuff.Mode.SRC_ATOP);
				stars.getDrawable(1).setColorFilter(activity.getResources().getColor(R.color.colorGray), PorterDuff.Mode.SRC_ATOP);
				stars.getDrawable(2).setColorFilter(activity.getResources().getColor(R.color.colorYellow), PorterDuff.Mode.SRC_ATOP);
			}
		}
		return view[0];
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		final View[] view = {convertView};
		final SectionListViewHolder[] holder = new SectionListViewHolder[1];
		// Header rows use the plain tag, as only one header layout exists.
		if (view[0] == null) {
			view[0] = activity.getLayoutInflater().inflate(R.layout.section_list_header, null);
			holder[0] = new SectionListViewHolder();
			holder[0].setTxtTitle((TextView) view[0].findViewById(R.id.txtTitle));
			view[0].setTag(holder[0]);
		} else {
			holder[0] = (SectionListViewHolder) view[0].getTag();
		}
		holder[0].getTxtTitle().setText(getSectionText(position));
		return view[0];
	}

	@Override
	public long getHeaderId(int position) {
		// Unrated items get header 0 and rated ones header 1; each section gets a single header
		// only when items with the same id sit next to each other in the list.
		return (((ProfessionalPojo) getItem(position)).isRatedByClient()) ? 1 : 0;
	}

	private String getSectionText(int position) {
		return ((ProfessionalPojo) getItem(position)).getHeaderRatingList();
	}

	@Override
	public JSONObject getParameters(Integer... integers) throws JSONException {
		// Code 0 is the save request; any other code gets a null body.
		if (integers[0] == 0) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("seqSolicitacao", professionalPojoToRate.getSeqSolicitacao());
			jsonObject.put("codUserProfissional", professionalPojoToRate.getCodUserProfissional());
			jsonObject.put("codUsuario", BizzappApplication.getInstance().getUsuarioLogado().getCodUsuario());
			// BigDecimal rating set by the evaluate button, e.g. 4.0.
			jsonObject.put("numNota", professionalPojoToRate.getRating());
			jsonObject.put("txtObs", professionalPojoToRate.getCommentary());
			return jsonObject;
		}

		return null;
	}

	@Override
	public Object json2Object(Object result, Integer... integers) throws JSONException {
		// The save response is not parsed; onSucess doesn't use result.
		return null;
	}

	@Override
	public void onSucess(Object result, Integer... integers) {
		// Only the save request is handled; its dialog is closed before the item is updated.
		if (integers[0] == 0) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Only a saved rating marks the item as rated and gives it the rated section title.
			// getHeaderId and getSectionText then place it in the rated section.
			professionalPojoToRate.setRatedByClient(true);
			professionalPojoToRate.setHeaderRatingList(activity.getString(R.string.professionals_rated_by_you));
			// Passes the updated item to the screen; this adapter itself neither reorders
			// listRatings nor calls notifyDataSetChanged.
			getOnClickMethods.toRemove(professionalPojoToRate);
		}
	}

	@Override
	public void onError(RestResultPojo restResultPojo, Integer... integers) {
		// Closed for any failing request code.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Toast text comes from the server message if present, else the status text, else a
		// generic error shown for longer.
		if (restResultPojo != null) {
			if (restResultPojo.getMessage() != null) {
				Toast.makeText(activity, restResultPojo.getMessage().getDsMessage(), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, restResultPojo.getMsgStatus(), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(activity, R.string.generic_service_error, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void isOffline() {
		// Without a connection the offline screen opens on top of the current activity.
		Intent intent = new Intent(activity, OfflineActivity.class);
		activity.startActivity(intent);
	}
}
