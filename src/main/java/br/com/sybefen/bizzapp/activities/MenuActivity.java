/*
 * Lets the user pick a category from a server list and, when the initial login is optional,
 * captures the device location. onCreate either forwards straight to LoggedActivity or sends GET
 * category/public/list with request code 1. json2Object turns the JSON array into CategoryPojo
 * objects, resolving each image name to a drawable through reflection. onSucess then builds the
 * list and its click handler, and a click stores the category in preferences and opens
 * SubmenuActivity. Location goes through a permission request, a GPS check and a settings dialog,
 * and is saved both in preferences and on the logged user.
 */
package br.com.sybefen.bizzapp.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import br.com.sybefen.bizzapp.BizzappApplication;
import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.adapters.ListAdapter;
import br.com.sybefen.bizzapp.dialogs.CustomProgressDialog;
import br.com.sybefen.bizzapp.pojos.CategoryPojo;
import br.com.sybefen.bizzapp.pojos.ItemMenuPojo;
import br.com.sybefen.bizzapp.pojos.RestResultPojo;
import br.com.sybefen.bizzapp.rest.CallbackRestful;
import br.com.sybefen.bizzapp.rest.GeneralRestful;
import br.com.sybefen.bizzapp.utils.ApplicationUtil;
import br.com.sybefen.bizzapp.utils.GpsUtils;
import br.com.sybefen.bizzapp.utils.JSONUtil;
import br.com.sybefen.bizzapp.utils.SharedPreferencesUtil;

import com.android.volley.Request;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends FragmentActivity implements
		CallbackRestful {

	private ListView listView;
	private ListAdapter adapter;
	private static final String TAG = MenuActivity.class.getName();
	/**
	 * Being static, this dialog is shared by all MenuActivity instances, and onSucess and onError
	 * dismiss the one created last.
	 */
	private static CustomProgressDialog progressDialog;
	private List<CategoryPojo> lsCategory;
	private List<ItemMenuPojo> itemList;
	private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
	/**
	 * This is assigned in onCreate before any other method reads it.
	 */
	SharedPreferencesUtil preference;
	private GpsUtils gpsUtils;
	/**
	 * This activity is the callback, so the category response comes back to json2Object and
	 * onSucess here.
	 */
	protected GeneralRestful generalRestful = new GeneralRestful(this, this);
	/**
	 * This is set only when the category list fails, and it changes what Back does.
	 */
	private Boolean errorGettingCategories = false;
	/**
	 * It counts permission prompts, because each denied request increments it through
	 * checkPermission.
	 */
	private int countRequestPermission = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
		preference = SharedPreferencesUtil.getInstance(this);
		// Location is captured only when the initial login is optional.
		if(BizzappApplication.getInstance().isInitialLoginOptional()){
			setCoordinatesAndAddress();
		}
		String origem = getIntent().getStringExtra("origem");
		// The list is reloaded when coming from DiscoverFragment or SubmenuActivity, or when no
		// category is stored yet (preference default -1). For example, a plain start with
		// codCategoria 5 already stored skips the request and goes to LoggedActivity.
		if("DiscoverFragment".equals(origem) || "SubmenuActivity".equals(origem) || preference.getValue("codCategoria", -1) == -1){
			progressDialog = new CustomProgressDialog(this,	getString(R.string.loading), true);
			progressDialog.show();
			generalRestful.executeWithParams(Request.Method.GET, "category/public/list", null, 1);
		}else{
			Intent it =  new Intent(this, LoggedActivity.class);
			it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);
			finish();
			// Returning here skips findViewsByIds, because this instance is finishing.
			return;
		}

		findViewsByIds();
	}

	private void setCoordinatesAndAddress() {
		if(checkPermission()){
			gpsUtils = new GpsUtils(this);
			if(gpsUtils.canGetLocation()){
				Double latitude = gpsUtils.getLatitude();
				Double longitude = gpsUtils.getLongitude();
				if (latitude != null && longitude != null){
					// Coordinates are stored as strings in preferences and also as numbers on the
					// logged user, together with the full address.
					preference.setValue("latitude", String.valueOf(latitude));
					preference.setValue("longitude", String.valueOf(longitude));
					preference.setValue("address", gpsUtils.getFullAddress());
					BizzappApplication.getInstance().getUsuarioLogado().setNumLatitude(latitude);
					BizzappApplication.getInstance().getUsuarioLogado().setNumLongitude(longitude);
					BizzappApplication.getInstance().getUsuarioLogado().setDesStringEndereco(gpsUtils.getFullAddress());
				}else{
					// When the provider gives no coordinate, nothing is stored and only the flag
					// on gpsUtils is raised.
					gpsUtils.setSetlocationAgain(true);
				}
			}
		}
	}

	/**
	 * This reuses the GpsUtils created by setCoordinatesAndAddress and does not re-check the
	 * permission.
	 */
	public void setCoordinatesAndAddressAgain(){
		if(gpsUtils != null && gpsUtils.canGetLocation()){
			Double latitude = gpsUtils.getLatitude();
			Double longitude = gpsUtils.getLongitude();
			if (latitude != null && longitude != null){
				preference.setValue("latitude", String.valueOf(latitude));
				preference.setValue("longitude", String.valueOf(longitude));
				preference.setValue("address", gpsUtils.getFullAddress());
				BizzappApplication.getInstance().getUsuarioLogado().setNumLatitude(latitude);
				BizzappApplication.getInstance().getUsuarioLogado().setNumLongitude(longitude);
				BizzappApplication.getInstance().getUsuarioLogado().setDesStringEndereco(gpsUtils.getFullAddress());
			}
		}else {
			// When the location cannot be read, the user is shown the GpsUtils settings alert
			// instead.
			gpsUtils.showSettingsAlert();
		}
	}
	private Boolean checkPermission() {
		// The grant is read from PackageManager for this app's own package; when it is missing, a
		// request dialog is started and false is returned at once.
		int permission = this.getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, getPackageName());
		if (permission == PackageManager.PERMISSION_GRANTED){
			return true;
		} else {
			countRequestPermission++;
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
		}
		return false;
	}

	public Boolean checkGps(){
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is checked, so network-based location alone still counts as
		// disabled.
		boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!enabled) {
			return false;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.i(TAG,getString(R.string.permission_accepted));
					Toast.makeText(this, getString(R.string.permission_accepted), Toast.LENGTH_LONG).show();
					if (checkGps()) {
						// Now that permission is granted, checkPermission inside this call passes
						// without incrementing the counter.
						setCoordinatesAndAddress();
					} else {
						createNoGpsDialog();
					}
				} else {
					Log.i(TAG,getString(R.string.permission_denied));
					Toast.makeText(this, getString(R.string.gps_permission_required), Toast.LENGTH_LONG).show();
					// Each retry goes through checkPermission, which increments the counter. A
					// first denial leaves 1, so it retries (2); a second denial retries again (3);
					// a third denial stops, giving three prompts in all.
					if (countRequestPermission <= 2) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								checkPermission();
							}
						}, 2000);
					}
				}
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
			if (checkGps()) {
				setCoordinatesAndAddress();
			} else {
				createNoGpsDialog();
			}
		}
	}

	private void createNoGpsDialog() {
		final DialogInterface.OnClickListener dialogClickListener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent= new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								// Settings returns through onActivityResult with this same request
								// code, which checks GPS again.
								startActivityForResult(intent, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Declining reopens the dialog, so it keeps coming back until the
								// user opens the location settings.
								createNoGpsDialog();
								Toast.makeText(MenuActivity.this, MenuActivity.this.getString(R.string.gps_ativation_required), Toast.LENGTH_LONG).show();
								break;
						}
					}
				};
		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.activate_gps)).setPositiveButton(getString(R.string.activate), dialogClickListener)
				.setNegativeButton(getString(R.string.not_activate), dialogClickListener).create().show();
	}



	/**
	 * Responsavel pela iniciacao dos componentes
	 */
	private void findViewsByIds() {
		listView = findViewById(R.id.listView);
	}

	private void loadListView() {
		if (ApplicationUtil.isEmpty(lsCategory)){
			return;
		}

		itemList = new ArrayList<ItemMenuPojo>();
		ItemMenuPojo item;
		for (CategoryPojo categoryPojo : lsCategory) {
			// Entries without an id or a resolved drawable are left out. Adapter positions
			// therefore follow itemList, not lsCategory.
			if (categoryPojo.getIdCategory() == null || categoryPojo.getImagem() == null){
				continue;
			}
			item = new ItemMenuPojo(categoryPojo.getIdCategory(), categoryPojo.getImagem(), categoryPojo.getDesCategory());
			itemList.add(item);
		}

		adapter = new ListAdapter(MenuActivity.this,itemList);
		listView.setAdapter(adapter);
	}

	/**
	 * Responsavel por adicionar as acoes aos itens do layout
	 */
	private void addListeners() {
		if (listView != null){
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View view, int position,	long id) {
					// position indexes the adapter's ItemMenuPojo list, and the chosen id, title
					// and image are saved for SubmenuActivity to read.
					ItemMenuPojo itemTemp = adapter.getItem(position);
					preference.setValue("codCategoria", itemTemp.getId());
					preference.setValue("desCategoria", itemTemp.getTitle());
					preference.setValue("image", itemTemp.getImage());
					Intent it = new Intent(MenuActivity.this, SubmenuActivity.class);
					startActivity(it);
				}
			});
		}
	}

	@Override
	public Object json2Object(Object objectFromServer,
			Integer... requestCodes) throws JSONException {
		Object objectList = null;
		// Request code 1 is the category list request sent from onCreate.
		if (requestCodes[0] == 1) {
			JSONArray listJson = (JSONArray)objectFromServer;
			JSONObject jsonObject = null;
			CategoryPojo categoryPojo = null;
			List<CategoryPojo> categories = new ArrayList<CategoryPojo>(0);
			if (listJson != null){
				for (int i = 0; i < listJson.length(); i++) {
					jsonObject = listJson.getJSONObject(i);
					categoryPojo = new CategoryPojo();
					
					// Obtem o valor do Id da Categoria
					categoryPojo.setIdCategory(JSONUtil.getInt(jsonObject, "codCategoria"));
					// Obtem o valor do nome da Categoria
					categoryPojo
							.setDesCategory(JSONUtil.getStringJSon(jsonObject, "desCategoria"));
					// Obtem o nome do drawable da imagem da Categoria
					categoryPojo.setDesImagem(JSONUtil.getStringJSon(jsonObject, "desImagem"));
					Field field = null;
					try {
						// desImagem must match the name of a field in R.drawable. Because the
						// field is static, the argument to get is ignored. A missing or null name
						// throws, is logged, and leaves the category without an image.
						field = R.drawable.class.getDeclaredField(categoryPojo.getDesImagem());
						categoryPojo.setImagem((Integer) field.get(Integer.class));
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
					categories.add(categoryPojo);
				}
			}
			objectList = categories;
		}

    	return objectList;
	}

	@Override
	public void onSucess(Object result, Integer... requestCodes) {
		if (requestCodes[0] == 1) {
			// The cast relies on json2Object having returned a List<CategoryPojo> for request code
			// 1.
			lsCategory = (List<CategoryPojo>) result;

    		// Carrega as informacoes na tela
			loadListView();
			// The click listener reads adapter, so it is attached only after loadListView has
			// built it.
			addListeners();
			progressDialog.dismiss();
        }
	}

	@Override
	public void onError(RestResultPojo restResultPojo, Integer... requestCodes) {
		Integer requestCode = requestCodes[0];
		if(progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		if (requestCode == 1) {
			// After a failed list load, Back leads to BackToLoginActivity instead of the previous
			// screen.
			errorGettingCategories = true;
			Toast.makeText(this, getString(R.string.find_categories_error),
					Toast.LENGTH_LONG).show();
		} else {
			if (restResultPojo != null) {
				if (restResultPojo.getMessage() != null) {
					Toast.makeText(this,
							restResultPojo.getMessage().getDsMessage(),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, restResultPojo.getMsgStatus(),
							Toast.LENGTH_SHORT).show();
				}
			}else{
				// When no result object is available, a generic service error is shown instead of
				// a server message.
				Toast.makeText(this, R.string.generic_service_error,
						Toast.LENGTH_LONG).show();
			}
		}

	}

	@Override
	public void isOffline() {
		// OfflineActivity is started on top of this screen, which is not finished.
		Intent it = new Intent(this, OfflineActivity.class);
		startActivity(it);
	}

	@Override
	public void onBackPressed() {
		if (errorGettingCategories) {
			startActivity(new Intent(this, BackToLoginActivity.class));
			this.finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public JSONObject getParameters(Integer... requestCodes)
			throws JSONException {
		// The category list is a GET with no body, so no request code needs parameters.
		return null;
	}
}
