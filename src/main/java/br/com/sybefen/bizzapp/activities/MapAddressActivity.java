package br.com.sybefen.bizzapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import br.com.sybefen.bizzapp.BizzappApplication;
import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.adapters.PlaceAutocompleteAdapter;
import br.com.sybefen.bizzapp.dialogs.CustomProgressDialog;
import br.com.sybefen.bizzapp.helpers.UserHelper;
import br.com.sybefen.bizzapp.pojos.RestResultPojo;
import br.com.sybefen.bizzapp.pojos.UserPojo;
import br.com.sybefen.bizzapp.rest.CallbackRestful;
import br.com.sybefen.bizzapp.rest.GeneralRestful;
import br.com.sybefen.bizzapp.utils.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.compat.AutocompletePrediction;
import com.google.android.libraries.places.compat.GeoDataClient;
import com.google.android.libraries.places.compat.PlaceBufferResponse;
import com.google.android.libraries.places.compat.Places;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's address: searched with Places, with an optional reference. Started for a result
 * (extra "source") it only returns RESULT_OK; at sign-up it saves the user and opens the menu.
 */
public class MapAddressActivity extends AbstractActivity implements CallbackRestful {

    private static final Integer UPDATE_USER = 0;

    private AutoCompleteTextView autoCompleteAddress;
    private EditText editReference;
    private PlaceAutocompleteAdapter adapter;
    private GeoDataClient geoDataClient;
    private SharedPreferencesUtil preference;
    private GeneralRestful generalRestful;
    private LatLng latLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_address);
        preference = SharedPreferencesUtil.getInstance(this);
        generalRestful = new GeneralRestful(this, this);
        progressDialog = new CustomProgressDialog(this, getString(R.string.loading), true);

        autoCompleteAddress = findViewById(R.id.autoCompleteAddress);
        editReference = findViewById(R.id.editReference);
        ImageButton ibtnBack = findViewById(R.id.ibtnBack);
        Button btnConfirm = findViewById(R.id.btnConfirm);

        geoDataClient = Places.getGeoDataClient(this);
        adapter = new PlaceAutocompleteAdapter(this, geoDataClient, null, null);
        autoCompleteAddress.setAdapter(adapter);

        UserPojo user = BizzappApplication.getInstance().getUsuarioLogado();
        autoCompleteAddress.setText(StringUtils.defaultString(user.getDesStringEndereco(), preference.getValue("address", "")));
        editReference.setText(StringUtils.defaultString(user.getDesReferencia(), preference.getValue("reference", "")));

        autoCompleteAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                findCoordinates(adapter.getItem(position));
            }
        });
        ibtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
    }

    private void findCoordinates(AutocompletePrediction prediction) {
        latLng = null;
        geoDataClient.getPlaceById(prediction.getPlaceId()).addOnCompleteListener(this, new OnCompleteListener<PlaceBufferResponse>() {
            @Override
            public void onComplete(@NonNull Task<PlaceBufferResponse> task) {
                if (task.isSuccessful() && task.getResult().getCount() > 0) {
                    latLng = task.getResult().get(0).getLatLng();
                }
            }
        });
    }

    private void confirm() {
        String address = StringUtils.trimToNull(autoCompleteAddress.getText().toString());
        if (address == null) {
            Toast.makeText(this, R.string.address_required, Toast.LENGTH_SHORT).show();
            return;
        }
        String reference = StringUtils.trimToNull(editReference.getText().toString());
        UserPojo user = BizzappApplication.getInstance().getUsuarioLogado();
        user.setDesStringEndereco(address);
        user.setDesReferencia(reference);
        preference.setValue("address", address);
        preference.setValue("reference", reference);
        if (latLng != null) {
            user.setNumLatitude(latLng.latitude);
            user.setNumLongitude(latLng.longitude);
            preference.setValue("latitude", String.valueOf(latLng.latitude));
            preference.setValue("longitude", String.valueOf(latLng.longitude));
        }

        if (getIntent().hasExtra("source")) {
            setResult(RESULT_OK);
            finish();
        } else {
            progressDialog.show();
            generalRestful.execute(Request.Method.POST, "auth/update-user", UPDATE_USER);
        }
    }

    @Override
    public JSONObject getParameters(Integer... requestCodes) throws JSONException {
        return UserHelper.setUserParam(this);
    }

    @Override
    public Object json2Object(Object json, Integer... requestCodes) throws JSONException {
        return UserHelper.getUserPojo(json);
    }

    @Override
    public void onSucess(Object result, Integer... requestCodes) {
        progressDialog.dismiss();
        BizzappApplication.getInstance().setUsuarioLogado((UserPojo) result);
        Intent intent = new Intent(this, MenuActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onError(RestResultPojo result, Integer... requestCodes) {
        progressDialog.dismiss();
        if (result != null && result.getMessage() != null) {
            Toast.makeText(this, result.getMessage().getDsMessage(), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.generic_service_error, Toast.LENGTH_LONG).show();
        }
    }
}
