/*
 * Declares a single no-argument callback, execute, for implementers to run.
 */
package br.com.sybefen.bizzapp.rest;

public interface CallbackNotification {
 void execute();
}
