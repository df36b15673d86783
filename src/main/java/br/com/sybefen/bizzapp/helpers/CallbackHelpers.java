/*
 * Callback contract for three outcomes: done, an error carrying a REST result and integers, or
 * offline.
 */
package br.com.sybefen.bizzapp.helpers;

import br.com.sybefen.bizzapp.pojos.RestResultPojo;

public interface CallbackHelpers {
    void done();
    void onError(RestResultPojo restResultPojo, Integer... integers);
    void isOffline();
}
