/*
 * Converts between the app's logged-in user object and the JSON exchanged with the server.
 * getUserPojo copies server fields onto the user returned by getUsuarioLogado and returns that
 * object, while setUserParam fills Firebase identity into that user and builds the request body
 * from it. A device block is added to the body only for a user who is not anonymous. Both methods
 * change the user in place rather than working on a copy.
 */
package br.com.sybefen.bizzapp.helpers;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import br.com.sybefen.bizzapp.BizzappApplication;
import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.pojos.UserPojo;
import br.com.sybefen.bizzapp.utils.JSONUtil;
import br.com.sybefen.bizzapp.utils.SharedPreferencesUtil;

import com.google.firebase.auth.FirebaseUser;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UserHelper {
    private static final String TAG = UserHelper.class.getName();

    public static UserPojo getUserPojo(Object jsonObject) throws JSONException {

        // A null input, or one that is not a JSONObject, yields a fresh empty user and leaves the
        // logged-in user untouched.
        if (jsonObject != null) {
            JSONObject jsonObj = null;

            try{
                // A wrong type throws ClassCastException here, which the general handler catches.
                jsonObj = (JSONObject) jsonObject;
            } catch(Exception e){
                return new UserPojo();
            }

            // Fields are written onto the object getUsuarioLogado returns, not onto a copy made
            // here, and that same object is returned.
            UserPojo usuario = BizzappApplication.getInstance().getUsuarioLogado();

            usuario.setCodUsuario(JSONUtil.getInt(jsonObj,"codUsuario"));
            usuario.setChvUsuario(JSONUtil.getStringJSon(jsonObj, "chvUsuario"));
            usuario.setDesEmail((JSONUtil.getStringJSon(jsonObj, "desEmail")));
            usuario.setDesNome((JSONUtil.getStringJSon(jsonObj, "desNome")));
            usuario.setDesReferencia((JSONUtil.getStringJSon(jsonObj, "desReferencia")));
            usuario.setDesBi((JSONUtil.getStringJSon(jsonObj, "desBi")));
            usuario.setDesStringEndereco((JSONUtil.getStringJSon(jsonObj, "desStringEndereco")));
            usuario.setDesTelefonePrin((JSONUtil.getStringJSon(jsonObj, "desTelefonePrin")));
            // Server key desFoto maps to the image URL and numNota to the rating; setUserParam
            // writes desFoto back the same way.
            usuario.setDesUrlImagem((JSONUtil.getStringJSon(jsonObj, "desFoto")));
            usuario.setNumLatitude(JSONUtil.getDouble(jsonObj, "numLatitude"));
            usuario.setNumLongitude(JSONUtil.getDouble(jsonObj, "numLongitude"));
            usuario.setIndAceite(JSONUtil.getInt(jsonObj, "indAceite"));
            usuario.setIndInativo(JSONUtil.getInt(jsonObj, "indInativo"));
            usuario.setDsLanguage(JSONUtil.getStringJSon(jsonObj, "dsLanguage"));
            usuario.setDsCountry(JSONUtil.getStringJSon(jsonObj, "dsCountry"));
            usuario.setRating(JSONUtil.getBigDecimalJSon(jsonObj,"numNota"));

            String dsToken = JSONUtil.getStringJSon(jsonObj, "dsToken");

            // A blank or missing token keeps the one already stored; for example "  " trims to
            // null and is skipped.
            if (StringUtils.trimToNull(dsToken) != null) {
                usuario.setDsToken(dsToken);
            }

            return usuario;
        } else {
            return new UserPojo();
        }
    }

    public static JSONObject setUserParam(Activity activity) throws JSONException {

        UserPojo usuario = BizzappApplication.getInstance().getUsuarioLogado();
        FirebaseUser currentFirebaseUser = BizzappApplication.getInstance().getCurrentFirebaseUser();

        // A signed-in Firebase user overrides the key and email, but an existing name is kept and
        // the Firebase display name fills it only when it is null.
        if(currentFirebaseUser!=null) {
            usuario.setChvUsuario(currentFirebaseUser.getUid());
            usuario.setDesEmail(currentFirebaseUser.getEmail());
            usuario.setDesNome(usuario.getDesNome() != null ? usuario.getDesNome() : currentFirebaseUser.getDisplayName());
        }

        // Populando jsonUsuario
        JSONObject jsonUsuario = new JSONObject();
        jsonUsuario.put("codUsuario", usuario.getCodUsuario());

        // Setando o id do usuário anonimo
        if (BizzappApplication.getInstance().isInitialLoginOptional() && usuario.getChvUsuario() == null) {
            jsonUsuario.put("chvUsuario", BizzappApplication.getInstance().getAnonimousUserId());
        } else {
            jsonUsuario.put("chvUsuario", usuario.getChvUsuario());
        }

        jsonUsuario.put("desEmail", usuario.getDesEmail());
        jsonUsuario.put("desNome", usuario.getDesNome());
        jsonUsuario.put("desBi", usuario.getDesBi());
        jsonUsuario.put("desStringEndereco", usuario.getDesStringEndereco());
        jsonUsuario.put("desReferencia", usuario.getDesReferencia());
        jsonUsuario.put("desTelefonePrin", usuario.getDesTelefonePrin());
        jsonUsuario.put("desFoto", usuario.getDesUrlImagem());
        jsonUsuario.put("numLatitude", usuario.getNumLatitude());
        jsonUsuario.put("numLongitude", usuario.getNumLongitude());
        // A null acceptance flag is sent as 1.
        jsonUsuario.put("indAceite", usuario.getIndAceite()!=null ? usuario.getIndAceite() : 1);
        jsonUsuario.put("indInativo", usuario.getIndInativo());
        jsonUsuario.put("tipApp", "CLI");

        // Pushes
        if (!(BizzappApplication.getInstance().isInitialLoginOptional() && usuario.getChvUsuario() == null)
                && !StringUtils.equals(usuario.getChvUsuario(), BizzappApplication.getInstance().getAnonimousUserId())) {
            //Adiciona dados do Device
            String strIMEI = null;
            try {
                TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                // Reading the device id can be refused for lack of permission; the
                // SecurityException is logged and numImei stays null, so JSONObject.put drops that
                // key.
                strIMEI = telephonyManager.getDeviceId();
            } catch (SecurityException securityException) {
                Log.e(TAG, activity.getString(R.string.exception_while_getting_device_id));
            }
            JSONObject jsonDevice = new JSONObject();
            jsonDevice.put("numImei", strIMEI);
            // numId carries the stored token preference, or an empty string when none was saved.
            jsonDevice.put("numId", SharedPreferencesUtil.getInstance(activity).getValue("token", ""));
            jsonDevice.put("tipApp", 1);
            jsonDevice.put("tipSystem", 1);
            jsonUsuario.put("device", jsonDevice);
        }
        return jsonUsuario;
    }

}
