/*
 * Sends HTTP requests to the configured endpoint base through a GzipRequest and reports each
 * outcome to one CallbackRestful. execute asks the callback for a JSON body, while
 * executeWithParams turns a map into a query string and sends no body. Both end in requestHttp,
 * which attaches the session headers and sets a 20-second timeout with no retries. It queues the
 * request only when a network is available and otherwise calls isOffline. Replies are read into a
 * RestResultPojo by preencheRetornoServidor: a status of 200 leads through json2Object to
 * onSucess, and anything else goes to onError, except an authentication failure, which sends the
 * user back to the login screen.
 */
package br.com.sybefen.bizzapp.rest;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import br.com.sybefen.bizzapp.BizzappApplication;
import br.com.sybefen.bizzapp.BuildConfig;
import br.com.sybefen.bizzapp.activities.BackToLoginActivity;
import br.com.sybefen.bizzapp.helpers.LogHelper;
import br.com.sybefen.bizzapp.pojos.MessagePojo;
import br.com.sybefen.bizzapp.pojos.RestField;
import br.com.sybefen.bizzapp.pojos.RestResultPojo;
import br.com.sybefen.bizzapp.pojos.RestStatus;
import br.com.sybefen.bizzapp.pojos.UserPojo;
import br.com.sybefen.bizzapp.utils.AndroidUtil;
import br.com.sybefen.bizzapp.utils.ApplicationUtil;
import br.com.sybefen.bizzapp.utils.JSONUtil;
import br.com.sybefen.bizzapp.utils.RequestUtil;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe responsável por controlar as requisições e retorno do servidor.
 */
public class GeneralRestful {
    /**
     * Built in the constructor with this class and the context; used for every request and error
     * log line.
     */
    private LogHelper log;

    /**
     * Supplies the request body and receives every outcome of every request made through this
     * instance.
     */
    private CallbackRestful callbackRestful;

    /**
     * Used for the network check, the request queue, the session-expired toast and starting the
     * login activity.
     */
    private Context context;

    public GeneralRestful(Context context, CallbackRestful callbackRestful) {
        this.callbackRestful = callbackRestful;
        this.context = context;
        this.log = new LogHelper(GeneralRestful.class, this.context);
    }

    /**
     * The requestCode values are passed unchanged to every callback method, so one callback can
     * tell apart several requests it started.
     */
    public void execute(int tpMetodo, String path, Integer... requestCode) {
        // The path is appended to the base as is; no separator is added between them.
        String pathCompleto = BuildConfig.URL_ENDPOINTS + path;
        JSONObject parametros;
        try {
            parametros = this.callbackRestful.getParameters(requestCode);
            log.info("Parametros [" + pathCompleto + "] : " + parametros);
        } catch (JSONException e) {
            log.error("Erro ao buscar parametros.", e);
            parametros = new JSONObject();
        }
        requestHttp(tpMetodo, pathCompleto, parametros, requestCode);
    }


    /**
     * Busca o objeto data do retorno do  servidor
     */
    private Object buscarObjetoOuArray(JSONObject jResponse) {
        // Stays null when "data" is missing or is neither an object nor an array, and json2Object
        // then receives null.
        Object objeto = null;
        try {
            // An object is tried first; the array is read only if that throws.
            objeto = jResponse.getJSONObject("data");
        } catch (JSONException e) {
            try {
                objeto = jResponse.getJSONArray("data");
            } catch (JSONException ex) {
                log.error("Erro ao buscar array.", ex);
            }
        }
        return objeto;
    }

    /**
     * Preenche a classe RestResultPojo, com os dados de retorno do servidor
     */
    private RestResultPojo preencheRetornoServidor(JSONObject response, VolleyError volleyError) throws JSONException {
        RestResultPojo restResultPojo = new RestResultPojo();
        // Falls back to the "status" key when "cdStatus" yields null, so both reply shapes fill
        // the same field.
        restResultPojo.setCdStatus(JSONUtil.getInt(response, "cdStatus"));
        if (restResultPojo.getCdStatus() == null) {
            restResultPojo.setCdStatus(JSONUtil.getInt(response, "status"));
        }
        JSONArray headerJSON = JSONUtil.getJSONArray(response, "header");
        if (headerJSON != null) {
            for (int i = 0; i < headerJSON.length(); i++) {
                // Each header entry must be a JSON object, otherwise the JSONException reaches the
                // caller, which reports the generic failure.
                JSONObject header = headerJSON.getJSONObject(i);
                RestStatus status = new RestStatus();
                status.setCdStatus(JSONUtil.getInt(header, "cdStatus"));
                status.setDsMessage(JSONUtil.getStringJSon(header, "dsMessage"));
                restResultPojo.getHeader().add(status);
            }
        }
        // When the reply has no "fields" array, the pojo's fields are left as they were set on
        // construction.
        JSONArray fieldsJSON = JSONUtil.getJSONArray(response, "fields");
        if (fieldsJSON != null) {
            List<RestField> fields = new ArrayList<>();
            for (int i = 0; i < fieldsJSON.length(); i++) {
                JSONObject jField = fieldsJSON.getJSONObject(i);
                RestField field = new RestField();
                field.setNaField(JSONUtil.getStringJSon(jField, "naField"));
                field.setDsDetail(JSONUtil.getStringJSon(jField, "dsDetail"));
                fields.add(field);
            }
            restResultPojo.setFields(fields);
        }
        // The message is taken from the "message" object first, then from a non-blank
        // "responseMessage" with "responseCode". If "message" cannot be read as an object, the
        // catch uses it as plain text with the overall status.
        try {
            JSONObject messageJSON = JSONUtil.getJSONObject(response, "message");
            if (messageJSON != null) {
                MessagePojo message = new MessagePojo();
                message.setCdStatus(JSONUtil.getInt(messageJSON, "cdStatus"));
                message.setDsMessage(JSONUtil.getStringJSon(messageJSON, "dsMessage"));
                restResultPojo.setMessage(message);
            } else {
                String dsMessage = JSONUtil.getStringJSon(response, "responseMessage");
                if ((StringUtils.trimToNull(dsMessage)) != null) {
                    MessagePojo message = new MessagePojo();
                    message.setCdStatus(JSONUtil.getInt(response, "responseCode"));
                    message.setDsMessage(dsMessage);
                    restResultPojo.setMessage(message);
                }
            }
        } catch (Exception ex) {
            MessagePojo message = new MessagePojo();
            message.setCdStatus(restResultPojo.getCdStatus());
            message.setDsMessage(JSONUtil.getStringJSon(response, "message"));
            restResultPojo.setMessage(message);
        }

        // Only used when the body gave no message; the HTTP code then replaces the body's status.
        // For example, a 500 reply with no message becomes status 500 with the text "Erro [500] na
        // chamada do serviço.". This expects networkResponse to be non-null, which the error
        // listener checks before calling here.
        if (volleyError != null && restResultPojo.getMessage() == null) {
            restResultPojo.setCdStatus(volleyError.networkResponse.statusCode);
            MessagePojo message = new MessagePojo();
            message.setCdStatus(restResultPojo.getCdStatus());
            message.setDsMessage("Erro [" + restResultPojo.getCdStatus() + "] na chamada do serviço.");
            restResultPojo.setMessage(message);
        }

        if (restResultPojo.getMessage() != null && (StringUtils.trimToNull(restResultPojo.getMessage().getDsMessage())) != null) {
            // Non-blank messages pass through getMessageHardCoded before reaching the callback.
            restResultPojo.getMessage().setDsMessage(getMessageHardCoded(restResultPojo.getMessage().getDsMessage()));
        }

        return restResultPojo;
    }

    public String getMessageHardCoded(String msg) {
        // The map is created empty on each call, so the lookup yields null and the result is
        // whatever ApplicationUtil.nvl returns for null and msg.
        Map<String, String> hardCodedMap = new HashMap<>(0);
        return ApplicationUtil.nvl(hardCodedMap.get(msg), msg);
    }

    /**
     * Takes a single request code, unlike execute; a null map sends the bare path.
     */
    public void executeWithParams(int tpMetodo, String path, Map paramsMap, Integer requestCode) {
        String pathCompleto = BuildConfig.URL_ENDPOINTS + path;
        // Builds the query string from the map with each value encoded, e.g. {a=1, b=x y} becomes
        // "?a=1&b=x%20y". No body is sent.
        StringBuilder query = new StringBuilder();
        if (paramsMap != null) {
            for (Object param : paramsMap.entrySet()) {
                Map.Entry entry = (Map.Entry) param;
                query.append(query.length() == 0 ? "?" : "&").append(entry.getKey()).append("=").append(Uri.encode(String.valueOf(entry.getValue())));
            }
        }
        // A null body makes GzipRequest send no content.
        requestHttp(tpMetodo, pathCompleto + query, null, requestCode);
    }

    /**
     * Builds the request with its two listeners and its headers, then either queues it or reports
     * offline.
     */
    private void requestHttp(int tpMetodo, final String path, JSONObject objParams, final Integer... requestCode) {
        GzipRequest jsObjRequest = new GzipRequest(tpMetodo, path, objParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    log.info(" [" + path + "] onResponse: " + response);
                    // Success is decided by the status inside the body, not by the HTTP code. A
                    // 200 reply whose body says 404 still reaches onError, with msgStatus set, and
                    // one whose body has no status reaches onError too.
                    RestResultPojo retornoServidor = preencheRetornoServidor(response, null);
                    // Sucesso
                    if (Integer.valueOf(HttpURLConnection.HTTP_OK).equals(retornoServidor.getCdStatus())) {
                        // May be null, see buscarObjetoOuArray.
                        Object jObject = buscarObjetoOuArray(response);
                        Object objeto = callbackRestful.json2Object(jObject, requestCode);
                        callbackRestful.onSucess(objeto, requestCode);
                    } else if (Integer.valueOf(HttpURLConnection.HTTP_NOT_FOUND).equals(retornoServidor.getCdStatus())) {
                        // Only a 404 status also sets msgStatus; other failing statuses reach
                        // onError with just the parsed fields.
                        retornoServidor.setMsgStatus("Erro 404: Serviço não encontrado.");
                        callbackRestful.onError(retornoServidor, requestCode);
                    }
                    //Falha
                    else {
                        callbackRestful.onError(retornoServidor, requestCode);
                    }
                } catch (JSONException e) {
                    // Reached when the header or fields arrays are malformed or when json2Object
                    // throws JSONException. Other exceptions, including any from onSucess, are not
                    // caught here and leave onResponse.
                    log.error(" [" + path + "] onResponse - error: ", e);
                    RestResultPojo restResultPojo = new RestResultPojo();
                    restResultPojo.setMsgStatus("Houve uma falha ao efetuar a requisição.");
                    callbackRestful.onError(restResultPojo, requestCode);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (error == null) {
                        log.error("ERROR [" + path + "]: error NULO");
                        // Thrown so that the catch below reports the generic failure to the
                        // callback.
                        throw new Exception("error retorno null...");
                    }

                    NetworkResponse response = error.networkResponse;
                    // Null when the error came with no HTTP response at all, such as a connection
                    // failure.
                    Integer statusCode = (response != null) ? response.statusCode : null;

                    log.error("Generalrestful ERROR [" + error.getClass().getSimpleName() + "], requestCode: " + requestCode + "statuscode: " + statusCode, error);

                    // Falha de autenticacao: sessao expirada, volta para o login
                    if (error instanceof AuthFailureError) {
                        Toast.makeText(context, "Sessão expirada", Toast.LENGTH_SHORT).show();
                        // NEW_TASK with CLEAR_TASK starts login in a fresh task and drops the
                        // existing activities. onError is not called in this branch, so the
                        // callback never hears of this failure.
                        Intent intent = new Intent(context, BackToLoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                    // Problema de rede, timeout ou erro de status de retorno da api
                    else if ((error instanceof NetworkError) || (error instanceof NoConnectionError) || (error instanceof TimeoutError) || (error instanceof ParseError)) {
                        // These error types carry no server body, so callers get null.
                        callbackRestful.onError(null, requestCode);
                    } else if (response == null) {
                        // Other error types without any HTTP response end here and give the
                        // callback a null result.
                        log.error("ERROR [" + statusCode + "] [" + path + "]: NetworkResponse NULA");
                        callbackRestful.onError(null, requestCode);
                    } else if (response.data == null) {
                        log.error("ERROR [" + statusCode + "] [" + path + "]: response.data NULA");
                        callbackRestful.onError(null, requestCode);
                    } else {
                        // Error statuses (4xx other than 401/403, and 5xx) and other error types that
                        // carry a body reach here. The body must be a JSON object, otherwise the
                        // catch below reports the generic failure. The bytes are decoded with the
                        // platform default charset.
                        String errorStr = new String(response.data);
                        JSONObject responseObj = new JSONObject(errorStr);
                        // Passing the error lets the HTTP status code supply the message when the
                        // body has none.
                        RestResultPojo retornoServidor = preencheRetornoServidor(responseObj, error);
                        callbackRestful.onError(retornoServidor, requestCode);
                    }
                } catch (Exception e) {
                    // Catches anything from parsing or from onError itself and reports one generic
                    // message through msgStatus.
                    log.error(" [" + path + "] onResponse - error: ", e);
                    RestResultPojo restResultPojo = new RestResultPojo();
                    restResultPojo.setMsgStatus("Houve uma falha ao efetuar a requisição.");
                    callbackRestful.onError(restResultPojo, requestCode);
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are added only while a user is logged in; otherwise the map stays empty
                // and no Authorization header is sent.
                Map<String, String> headerMap = new HashMap<>();
                UserPojo usuario = BizzappApplication.getInstance().getUsuarioLogado();
                if (usuario != null) {
                    try {
                        // os codigos Locale contem o lenguaje do celular sem acento
                        Locale locale = BizzappApplication.getInstance().getCurrentLocale();
                        // Language and country are sent as separate headers taken from the app's
                        // current locale.
                        headerMap.put("language", locale.getLanguage());
                        headerMap.put("country", locale.getCountry());
                        // Passar o token de autenticao
                        headerMap.put("Authorization", usuario.getDsToken());
                        // Asking for gzip matters because GzipRequest decompresses the body when
                        // the reply's Content-Encoding is gzip.
                        headerMap.put("Accept-Encoding", "gzip");
                        headerMap.put("User-Agent", "gzip");
                    } catch (Exception ex) {
                        // Headers put before the failure stay in the returned map, so a request
                        // can go out with only some of them.
                        log.error(" [" + path + "] getHeaders - error: ", ex);
                    }
                }
                return headerMap;
            }
        };

        // Each request gets a 20000 ms timeout and zero retries, so a slow server produces one
        // TimeoutError, which reaches onError with null.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The request is built before this check and discarded when offline. isOffline receives no
        // request code, so the callback cannot tell which request failed.
        if (!AndroidUtil.isNetworkAvailable(this.context)) {
            callbackRestful.isOffline();
        } else {
            // Access the RequestQueue through your singleton class.
            RequestUtil.getInstance(this.context).addToRequestQueue(jsObjRequest);
        }

    }

}
