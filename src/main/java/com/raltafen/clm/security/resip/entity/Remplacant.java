/*
 * Declares no fields or methods, so each instance carries no data.
 */
package com.raltafen.clm.security.resip.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Remplacant {

}
