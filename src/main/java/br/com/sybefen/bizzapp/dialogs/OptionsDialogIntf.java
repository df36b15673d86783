/*
 * Callback a dialog calls with an integer code when it finishes.
 */
package br.com.sybefen.bizzapp.dialogs;

public interface OptionsDialogIntf {

    void execute(Integer flow);
}
