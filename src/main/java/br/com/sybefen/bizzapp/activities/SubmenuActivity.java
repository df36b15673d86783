/*
 * Lists the subcategories of the category stored in shared preferences and lets the user filter
 * them and pick one. onCreate shows a progress dialog and sends a POST to "subcategory/find"
 * through GeneralRestful, tagged with option 1. The CallbackRestful methods below check that tag:
 * getParameters builds the request body, json2Object turns the reply into SubcategoryPojo items,
 * and onSucess or onError close the dialog. A successful load fills the ListView through
 * SubListAdapter. A selection stores the chosen subcategory in preferences before opening
 * LoggedActivity.
 */
package br.com.sybefen.bizzapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.adapters.SubListAdapter;
import br.com.sybefen.bizzapp.dialogs.CustomProgressDialog;
import br.com.sybefen.bizzapp.pojos.ItemSubmenuPojo;
import br.com.sybefen.bizzapp.pojos.RestResultPojo;
import br.com.sybefen.bizzapp.pojos.SubcategoryPojo;
import br.com.sybefen.bizzapp.rest.CallbackNotification;
import br.com.sybefen.bizzapp.rest.CallbackRestful;
import br.com.sybefen.bizzapp.rest.GeneralRestful;
import br.com.sybefen.bizzapp.utils.ApplicationUtil;
import br.com.sybefen.bizzapp.utils.JSONUtil;
import br.com.sybefen.bizzapp.utils.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class SubmenuActivity.
 */
public class SubmenuActivity extends FragmentActivity implements CallbackRestful, CallbackNotification {

  private static final String TAG = SubmenuActivity.class.getCanonicalName();

  /** The adapter. */
  private SubListAdapter adapter;

  /** The list from the ListView. */
  private List<ItemSubmenuPojo> itemList;

  /** The get preference of Submenu. */
  SharedPreferencesUtil preference;

  /** The area to filter. */
  private EditText edtFilter;

  /** The area of the back button in title. */
  private ImageButton ibtnBack;

  /** The area of search. */
  private ImageView imgFind;

  /** The listView with subcategories. */
  private ListView sublistView;

  /** The area to show title. */
  private TextView backToMenu;

  /** The instance GeneralRestful. */
  protected GeneralRestful generalRestful = new GeneralRestful(this, this);

  /**
   * Each instance's own, made in onCreate.
   */
  private CustomProgressDialog progressDialog;

  /**
   * Category id and title read from preferences in onCreate, defaulting to 0 and an empty string
   * when nothing was stored. The id is sent with the request and the title becomes the heading.
   */
  private Integer codCategoria;
  private String desCategoria;
  /**
   * Subcategories from the last successful reply; unset until then.
   */
  private List<SubcategoryPojo> lsSubcategory;
  /**
   * Page sent in the request; null until the first request, then taken from each reply's "page"
   * field.
   */
  private Integer page;
  /**
   * Set when the subcategory request fails, which changes what back does.
   */
  private Boolean errorGettingSubcategories = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_submenu);
    preference = SharedPreferencesUtil.getInstance(this);

    progressDialog = new CustomProgressDialog(SubmenuActivity.this, getString(R.string.loading), true);
    // Shown before the request starts and dismissed in onSucess or onError.
    progressDialog.show();

    codCategoria = preference.getValue("codCategoria", 0);
    desCategoria = preference.getValue("desCategoria", "");

    generalRestful.execute(Request.Method.POST, "subcategory/find", 1);

    findViewsByIds();
    setLabels();
    addListeners();
  }

  /**
   * Finds the components of Layout by their id.
   */
  private void findViewsByIds() {
    imgFind = findViewById(R.id.imgFind);
    edtFilter = findViewById(R.id.edtFilter);
    ibtnBack = findViewById(R.id.ibtnBack);
    backToMenu = findViewById(R.id.backToMenu);
    sublistView = findViewById(R.id.sublistView);
  }

  /**
   * Sets the title label with the category description.
   */
  private void setLabels() {
    backToMenu.setText(desCategoria);
  }

  /**
   * Add listener components.
   */
  private void addListeners() {
    edtFilter.addTextChangedListener(new TextWatcher() {

      @Override
      public void afterTextChanged(Editable s) {
        // The filter text is lower-cased with the device locale. The adapter is null until the
        // first successful load, so typing before then does nothing.
        String text = edtFilter.getText().toString().toLowerCase(Locale.getDefault());
        SubListAdapter adapter = (SubListAdapter) sublistView.getAdapter();

        if (adapter != null) {
          adapter.filter(text);
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before,
                                int count) {
      }
    });

    imgFind.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The search icon only closes the keyboard, since filtering already happens as the text
        // changes.
        SubmenuActivity.hideSoftKeyboard(SubmenuActivity.this);
      }
    });

    ibtnBack.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Going back opens MenuActivity tagged with the "origem" extra and finishes this screen,
        // so it is not left on the stack.
        Intent intent = new Intent(SubmenuActivity.this,
            MenuActivity.class);
        intent.putExtra("origem", "SubmenuActivity");

        startActivity(intent);
        finish();
      }
    });
  }

  /**
   * Hides the soft keyboard.
   */
  public static void hideSoftKeyboard(Activity activity) {
    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
    // Without a focused view there is no window token to pass, so nothing is hidden.
    if (inputMethodManager != null && activity.getCurrentFocus() != null) {
      inputMethodManager.hideSoftInputFromWindow(activity
        .getCurrentFocus().getWindowToken(), 0);
    }
  }

  /**
   * Takes the row the adapter reports as selected and stores its id and title as "codSubcategoria"
   * and "desSubcategoria". It then opens LoggedActivity without finishing, so back returns to this
   * list.
   */
  @Override
  public void execute() {
    int position = adapter.getSelectedPosition();
    ItemSubmenuPojo iSP = adapter.getItem(position);

    Intent it = new Intent(this, LoggedActivity.class);
    preference.setValue("codSubcategoria", iSP.getId());
    preference.setValue("desSubcategoria", iSP.getTitle());

    startActivity(it);
  }

  /**
   * Load listview.
   */
  private void loadListView() {
    // With no subcategories, any earlier adapter is kept and nothing is replaced.
    if (ApplicationUtil.isEmpty(lsSubcategory)) {
      return;
    }

    itemList = new ArrayList<>();

    for (SubcategoryPojo subcategoria : lsSubcategory) {
      // Entries missing either the id or the description are dropped; for example, a reply with
      // three entries, one of them with a null description, yields two rows.
      if (subcategoria.getIdSubcategory() != null && subcategoria.getDesSubcategory() != null) {
        ItemSubmenuPojo itemSubmenuPojo = new ItemSubmenuPojo(subcategoria.getIdSubcategory(),
          subcategoria.getDesSubcategory());
        itemList.add(itemSubmenuPojo);
      }
    }

    adapter = new SubListAdapter(this, itemList, this);
    sublistView.setAdapter(adapter);
  }

  @Override
  public JSONObject getParameters(Integer... options) throws JSONException {
    JSONObject result = null;

    // Only option 1 has a body; any other option gets null.
    if (options[0] == 1) {
      result = new JSONObject();
      result.put("codCategoria", codCategoria);

      // The first request asks for page 1.
      if (page == null) {
        page = 1;
      }

      result.put("page", page);
    }

    return result;
  }

  @Override
  public Object json2Object(Object json, Integer... options) throws JSONException {
    Object result = null;

    if (options[0] == 1) {
      JSONObject jsonObject = (JSONObject) json;

      // Stores the page the server reports, which is what the next request from this instance
      // would send.
      page = JSONUtil.getInt(jsonObject, "page");

      JSONArray jsonArray = JSONUtil.getJSONArray(jsonObject, "lsSubcategoria");
      // A local list that shadows the field of the same name; the field is set only in onSucess.
      List<SubcategoryPojo> lsSubcategory = new ArrayList<>(0);

      // A missing or empty "lsSubcategoria" array yields an empty list rather than null.
      if (jsonArray != null && jsonArray.length() > 0) {
        for (int i = 0; i < jsonArray.length(); i++) {
          JSONObject jsonSubcategory = jsonArray.getJSONObject(i);
          SubcategoryPojo subcategory = new SubcategoryPojo();

          subcategory.setIdSubcategory(JSONUtil.getInt(jsonSubcategory, "codSubcategoria"));
          subcategory.setDesSubcategory(JSONUtil.getStringJSon(jsonSubcategory, "desSubcategoria"));

          lsSubcategory.add(subcategory);
        }
      }

      result = lsSubcategory;
    }

    return result;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void onSucess(Object object, Integer... options) {
    if (options[0] == 1) {
      lsSubcategory = (List<SubcategoryPojo>) object;

      // The dialog is dismissed even when loadListView returns early on an empty list.
      loadListView();
      progressDialog.dismiss();
    }
  }

  @Override
  public void onError(RestResultPojo restResultPojo, Integer... options) {
    Integer option = options[0];

    // Guarded because the dialog may already be closed.
    if (progressDialog.isShowing()) {
      progressDialog.dismiss();
    }

    // Option 1 failures show a fixed message. Other options prefer the server's message text, then
    // its status text, and fall back to a generic error when there is no result at all.
    if (option == 1) {
      errorGettingSubcategories = true;
      Toast.makeText(this, this.getString(R.string.find_subcategories_error), Toast.LENGTH_LONG).show();
    }
    else if (restResultPojo != null) {

      if (restResultPojo.getMessage() != null) {
        Toast.makeText(this,  restResultPojo.getMessage().getDsMessage(), Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(this, restResultPojo.getMsgStatus(), Toast.LENGTH_SHORT).show();
      }

    }
    else {
      Toast.makeText(this, R.string.generic_service_error, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void isOffline() {
    // Opens the offline screen on top without finishing this one.
    Intent intent = new Intent(this, OfflineActivity.class);
    startActivity(intent);
  }

  @Override
  public void onBackPressed() {

    // After a failed load, back returns to the menu explicitly instead of the previous screen.
    // "origem" makes the menu list the categories instead of forwarding to the stored one.
    if (errorGettingSubcategories) {
      startActivity(new Intent(this, MenuActivity.class).putExtra("origem", "SubmenuActivity"));
      finish();
    }
    else {
      super.onBackPressed();
    }

  }
}
