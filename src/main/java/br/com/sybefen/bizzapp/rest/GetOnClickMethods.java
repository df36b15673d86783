/*
 * Declares three callbacks: one receiving a professional to remove, two without arguments.
 */
package br.com.sybefen.bizzapp.rest;

import br.com.sybefen.bizzapp.pojos.ProfessionalPojo;

public interface GetOnClickMethods {

    void toRemove(ProfessionalPojo professional);

    void moreToDo();

    void moreDone();


}
