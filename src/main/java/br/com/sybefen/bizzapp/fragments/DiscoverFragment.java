/*
 * Shows the professionals found for the category and subcategory saved in preferences, under a
 * header with that category's image and names and the user's address. The host LoggedActivity runs
 * each search through nextPage and findProfessionals. Results arrive through loadListProfessionals
 * or through onActivityResult with the FIND_PROFESSIONALS code. Each result replaces the list
 * adapter, and typed filter text is passed to that adapter. onCreateView must set the preference
 * helper before startHeader and setAddress read from it, and must find the views before listeners
 * are attached.
 */
package br.com.sybefen.bizzapp.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.sybefen.bizzapp.BizzappApplication;
import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.activities.LoggedActivity;
import br.com.sybefen.bizzapp.activities.MapAddressActivity;
import br.com.sybefen.bizzapp.activities.MenuActivity;
import br.com.sybefen.bizzapp.activities.ProfessionalDetailActivity;
import br.com.sybefen.bizzapp.activities.SubmenuActivity;
import br.com.sybefen.bizzapp.adapters.ProfessionalsHeaderAdapter;
import br.com.sybefen.bizzapp.pojos.ProfessionalPojo;
import br.com.sybefen.bizzapp.pojos.UserPojo;
import br.com.sybefen.bizzapp.utils.ApplicationUtil;
import br.com.sybefen.bizzapp.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class DiscoverFragment extends AbstractFragment {
	
	/**
	 * Request code for the address map; a RESULT_OK under it reloads the address and starts a new
	 * search.
	 */
	private static final int RC_MAP_ADDRESS = 1;
	/**
	 * Request code whose result carries the found professionals in the "lsProfessional" extra.
	 */
	private static final int FIND_PROFESSIONALS = 2;

	private ListView listProfessionals;
	private LinearLayout emptyProfessionalsList;
	private SwipeRefreshLayout swipeRefresh;
	private View divider;
	private LinearLayout layoutAddress;
	private TextView txtAddress;
	private ImageView imgFind;
	private TextView more;
	private EditText edtFilter;
	private SharedPreferencesUtil preference;
	
	private ImageView categoryImage;
	private TextView backToMenu;
	private TextView backToSubmenu;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View viewRoot = inflater.inflate(R.layout.fragment_discover, container, false);
		
		preference = SharedPreferencesUtil.getInstance(getActivity());
		
		findViewsByIds(viewRoot);
		addListeners();
		startHeader();
		setAddress();

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The spinner is placed a third of the way down the screen, with the same start and end
		// offset; for example, 1920 pixels gives an offset of 640.
		int mTopScrollableHeight = metrics.heightPixels / 3;
		swipeRefresh.setProgressViewOffset(true, mTopScrollableHeight, mTopScrollableHeight);
		
		return viewRoot;
	}

	/**
	 * Define a referência para os componentes visuais
	 * de acordo com layout xml.
	 * 
	 * @param view
	 */
	private void findViewsByIds(View view) {
		listProfessionals = view.findViewById(R.id.listProfessionals);
		emptyProfessionalsList = view.findViewById(R.id.emptyProfessionalsList);
		swipeRefresh = view.findViewById(R.id.swipeRefresh);
		layoutAddress = view.findViewById(R.id.layoutAddress);
		txtAddress = view.findViewById(R.id.txtAddress);
		imgFind = view.findViewById(R.id.imgFind);
		edtFilter = view.findViewById(R.id.edtFilter);
		categoryImage = view.findViewById(R.id.categoryImage);
		backToMenu = view.findViewById(R.id.backToMenu);
		backToSubmenu = view.findViewById(R.id.backToSubmenu);
		more = view.findViewById(R.id.more);
		divider = view.findViewById(R.id.divider);
	}

	/**
	 * Define ação ao clicar nas Views
	 */
	private void addListeners() {
		layoutAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View viewClick) {
				Intent intent = new Intent(getActivity(), MapAddressActivity.class);
				// The "source" extra tells the map screen it was opened from this list.
				intent.putExtra("source", "discover");
				startActivityForResult(intent, RC_MAP_ADDRESS);
			}
		});

		imgFind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only closes the keyboard; the list is already filtered on each text change.
				AbstractFragment.hideSoftKeyboard(getActivity());
			}
		});

		listProfessionals.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View viewClick, int index, long id) {
				ProfessionalPojo prof = (ProfessionalPojo) parent.getAdapter().getItem(index);
				Intent intent = new Intent(getActivity(), ProfessionalDetailActivity.class);
				intent.putExtra("codUsuarioProfissional", prof.getCodUsuario());
				intent.putExtra("codProfissional", prof.getCodProfissional());
				intent.putExtra("codCategoria", prof.getProfession().getCodCategoria());
				intent.putExtra("codSubCategoria", prof.getProfession().getIdProfession());
				intent.putExtra("indDisponibilityNow", prof.getIndDisponibilityNow());
				intent.putExtra("distance", prof.getDistance());
				// Request code 0 matches neither branch of onActivityResult, so returning from the
				// detail screen changes nothing here.
				startActivityForResult(intent, 0);
			}
		});

		edtFilter.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int start,
					int before, int count){}
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start,
					int i1, int i2){}
			@Override
			public void afterTextChanged(Editable editable) {
				// The text is lowercased with the device locale before it reaches the adapter.
				String text = edtFilter.getText().toString()
						.toLowerCase(Locale.getDefault());
				ProfessionalsHeaderAdapter adapter = (ProfessionalsHeaderAdapter) listProfessionals.getAdapter();
				// The adapter is null until the first list is loaded, so typing before any results
				// does nothing.
				if (adapter != null) {
					adapter.filter(text);
				}
			}
		});

		backToMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View viewClick) {
				Intent intent = new Intent(getContext(), MenuActivity.class);
				intent.putExtra("origem", "DiscoverFragment");
				startActivity(intent);
			}
		});

		backToSubmenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View viewClick) {
				Intent intent = new Intent(getContext(), SubmenuActivity.class);
				startActivity(intent);
			}
		});

		more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View viewClick) {
				moreProfessionals();
			}
		});
	}

	/**
	 * Define o endereço de acordo com o objeto
	 * de usuário logado.
	 */
	private void setAddress() {
		// A cached address takes priority over the logged user's address. The user's address is
		// used only when it is non-blank, and it is then cached so later calls read it from
		// preferences. With neither, the header shows a prompt to add an address.
		String address = preference.getValue("address", null);
		if (address != null) {
			txtAddress.setText(address);
		} else {
			UserPojo user = BizzappApplication.getInstance().getUsuarioLogado();
			if (user != null && StringUtils.trimToNull(user.getDesStringEndereco()) != null) {
				txtAddress.setText(user.getDesStringEndereco());
				preference.setValue("address", user.getDesStringEndereco());
			} else {
				txtAddress.setText(getString(R.string.click_here_to_add_address));
			}
		}
	}

	private void startHeader() {
		// Each value falls back to a default when nothing is stored: resource id 0 for the image
		// and empty text for both names.
		categoryImage.setImageResource(preference.getValue("image", 0));
		backToMenu.setText(preference.getValue("desCategoria", ""));
		backToSubmenu.setText(preference.getValue("desSubcategoria", ""));
	}

	/**
	 * Carrega a lista de profissionais.
	 * 
	 * @param listProfessionals: Lista de profissionais.
	 */
	public void loadListProfessionals(List<ProfessionalPojo> listProfessionals) {
		// The placeholder is shown or hidden before the adapter is built, and the adapter also
		// gets the placeholder view.
		if (listProfessionals.isEmpty()) {
			emptyProfessionalsList.setVisibility(View.VISIBLE);
		} else {
			emptyProfessionalsList.setVisibility(View.GONE);
		}
		this.listProfessionals.setAdapter(new ProfessionalsHeaderAdapter(getActivity(), listProfessionals, emptyProfessionalsList));
		ApplicationUtil.setListViewHeight(this.listProfessionals);
	}

	/**
	 * Incrementa a paginação dos profissionais encontrados
	 * e realiza nova busca com a nova página.
	 */
	private void moreProfessionals() {
		((LoggedActivity) getActivity()).nextPage();
		((LoggedActivity) getActivity()).findProfessionals();
	}

	@Override
	public void onActivityResult(int request, int result, Intent data) {
		if (result == Activity.RESULT_OK) {
			// After the map screen returns, the address is re-read from preferences, the spinner
			// is shown, and the host runs the search again.
			if (request == RC_MAP_ADDRESS) {
				setAddress();
				swipeRefresh.setRefreshing(true);
				((LoggedActivity) getActivity()).findProfessionals();
			}
		}
		if (result == Activity.RESULT_OK) {
			if (request == FIND_PROFESSIONALS) {
				// Missing result data is treated as an empty list, so the placeholder is shown.
				if (data != null) {
					Bundle b = data.getExtras();
					loadListProfessionals((List<ProfessionalPojo>)b.get("lsProfessional"));
				} else {
					loadListProfessionals(new ArrayList<ProfessionalPojo>(0));
				}
			}
		}
	}
	
	/**
	 * Gives outside code access to the refresh spinner.
	 */
	public SwipeRefreshLayout getSwipeRefresh() {
		return swipeRefresh;
	}

	public void setSwipeRefresh(SwipeRefreshLayout swipeRefresh) {
		this.swipeRefresh = swipeRefresh;
	}
	
	/**
	 * Gives outside code access to the "more" link, which requests the next page.
	 */
	public TextView getMore() {
		return more;
	}

	public View getDivider() {
		return divider;
	}
}
