/*
 * Declares no properties, so Jackson has nothing to read or write for it.
 */
package com.raltafen.clm.security.resip.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

@JsonInclude(Include.NON_NULL)
public class Remplacant {

}
