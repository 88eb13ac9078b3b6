/*
 * Wraps a single SignAssertion for JSON output, set through the constructor or the setter; a null
 * value is left out by NON_NULL, giving an empty object.
 */
package com.raltafen.clm.security.resip.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Parameters {

    private SignAssertion signAssertion;

    public Parameters(SignAssertion signAssertion) {
        this.signAssertion = signAssertion;
    }

    public SignAssertion getSignAssertion() {
        return this.signAssertion;
    }

    public void setSignAssertion(SignAssertion signAssertion) {
        this.signAssertion = signAssertion;
    }
}
