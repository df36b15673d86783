package br.com.sybefen.bizzapp.rest;

import br.com.sybefen.bizzapp.pojos.RestResultPojo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * requestCodes are the same varargs given to GeneralRestful.execute, so one implementation can
 * tell several calls apart. onError may receive null after network, timeout, server or parse
 * failures.
 */
public interface CallbackRestful {

    /**
     * Pegar parametros do webservice
     */
    JSONObject getParameters(Integer... requestCodes) throws JSONException;

    /**
     * Método executado quando nao houver conexao
     */
    void isOffline();

    /**
     * Pegar objeto depois de montado
      */
    Object json2Object(Object jObject, Integer... requestCodes) throws JSONException;

    /**
     * Ação tomada para ser exibida para o usuário em caso de Sucesso.
     *
     * @param result O resultado da execução do servidor.
     */
    void onSucess(Object result, Integer... requestCodes);

    /**
     * Ação tomada para ser exibida para o usuário em caso de  erro.
     *
     * @param exception O retorno do servidor com o erro, ou null.
     */
    void onError(RestResultPojo exception, Integer... requestCodes);

}
