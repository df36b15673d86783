/*
 * Shows a list of professionals with photo, "rating/5" text, distance in km and an availability
 * badge, and narrows it by a case-insensitive name search. The constructor copies the given list
 * into a backup, and filter clears and refills the caller's own list object from that backup, so
 * the backup is the source every search starts from. filter also remembers the search text, which
 * getView highlights in each name, and shows or hides the empty-state layout.
 */
package br.com.sybefen.bizzapp.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.pojos.ProfessionalPojo;
import br.com.sybefen.bizzapp.utils.ApplicationUtil;
import br.com.sybefen.bizzapp.utils.ConverterUtil;
import br.com.sybefen.bizzapp.utils.FileUtils;
import br.com.sybefen.bizzapp.viewholders.ProfessionalViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProfessionalsHeaderAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Activity activity;
	private List<ProfessionalPojo> listProfessionals;
	/**
	 * Copy taken once at construction; each filter call rebuilds listProfessionals from this copy
	 * only.
	 */
	private ArrayList<ProfessionalPojo> lstProfessionalsBackup;
	private LinearLayout emptyProfessionalsList;
	/**
	 * Last non-null text given to filter, kept in its original case; the highlight pattern ignores
	 * case, so lowering it is not needed.
	 */
	private String textFilter = "";

	public ProfessionalsHeaderAdapter(Activity activity, List<ProfessionalPojo> listProfessionals, LinearLayout emptyProfessionalsList) {
		// When the activity is already destroyed, inflater and activity stay null and getView
		// returns null whenever it has no recycled row.
		if (! ApplicationUtil.isDestroyed(activity)) {
			inflater = LayoutInflater.from(activity);
			this.activity = activity;
		}
		this.listProfessionals = listProfessionals;
		this.lstProfessionalsBackup = new ArrayList<>();
		lstProfessionalsBackup.addAll(listProfessionals);
		this.emptyProfessionalsList = emptyProfessionalsList;
	}

	@Override
	public int getCount() {
		return listProfessionals.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range or empty-list positions yield null instead of throwing.
		if (listProfessionals != null && !listProfessionals.isEmpty() && position < listProfessionals.size()) {
			return listProfessionals.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final ProfessionalViewHolder holder;
		if (view == null) {
			if (inflater == null) {
				return null;
			}
			view = inflater.inflate(R.layout.item_list_professionals, null);
			holder = new ProfessionalViewHolder();
			holder.setImgPhoto(view.findViewById(R.id.imgPhoto));
			holder.setTxtRating(view.findViewById(R.id.txtRating));
			holder.setTxtDistance(view.findViewById(R.id.txtDistance));
			holder.setTxtProfessionalName(view.findViewById(R.id.txtProfessionalName));
			holder.setTxtDisponibilityNow(view.findViewById(R.id.txtDisponibilityNow));
			view.setTag(holder);
		} else {
			holder = (ProfessionalViewHolder) view.getTag();
		}
		final ProfessionalPojo item = (ProfessionalPojo) getItem(position);
		FileUtils.processImageWithGlide(activity, holder.getImgPhoto(), item.getUrlPhoto(), 300, 400, true);
		String rate = item.getRating() + "/5";
		holder.getTxtRating().setText(rate);
		String fullName = item.getName();
		if (fullName != null) {
			SpannableStringBuilder word = new SpannableStringBuilder(fullName);
			// Highlight every occurrence of the filter text in the name
			Pattern p = Pattern.compile(Pattern.quote(textFilter), Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(fullName);
			while (m.find()) {
				word.setSpan(new BackgroundColorSpan(Color.YELLOW), m.start(), m.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
			holder.getTxtProfessionalName().setText(word);
		}
		// Cleared first so a recycled row doesn't keep the previous item's distance when this item
		// has none.
		holder.getTxtDistance().setText("");
		if (item.getDistance() != null) {
			String strDistance = ConverterUtil.toString(item.getDistance(), ConverterUtil.DF_2CASAS) + " Km";
			holder.getTxtDistance().setText(strDistance);
		}
		if (item.getIndDisponibilityNow() != null && item.getIndDisponibilityNow() == 1) {
			holder.getTxtDisponibilityNow().setVisibility(View.VISIBLE);
		} else {
			holder.getTxtDisponibilityNow().setVisibility(View.GONE);
		}
		return view;
	}

	public void filter(String charText) {
		if (charText == null) {
			return;
		}
		textFilter = charText;
		// Search compares lowercased forms, so "ana" keeps both "Mariana" and "ANA".
		charText = charText.toLowerCase();
		listProfessionals.clear();
		// Empty text restores the full list.
		if (charText.length() == 0) {
			listProfessionals.addAll(lstProfessionalsBackup);
		} else {
			for (ProfessionalPojo item : lstProfessionalsBackup) {
				if (item.getName().toLowerCase().contains(charText)) {
					listProfessionals.add(item);
				}
			}
		}
		// Hidden first, then shown only when no item matched.
		emptyProfessionalsList.setVisibility(View.GONE);
		if (listProfessionals.isEmpty()) {
			emptyProfessionalsList.setVisibility(View.VISIBLE);
		}
		notifyDataSetChanged();
	}
}
