/*
 * Wraps a single GenericCall supplied to the constructor; with NON_NULL, a null GenericCall is
 * dropped and the JSON is an empty object.
 */
package com.raltafen.clm.security.resip.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Params {

    private GenericCall genericCall;

    public Params(GenericCall genericCall) {
        this.genericCall = genericCall;
    }

    public GenericCall getGenericCall() {
        return genericCall;
    }

    public void setGenericCall(GenericCall genericCall) {
        this.genericCall = genericCall;
    }
}
