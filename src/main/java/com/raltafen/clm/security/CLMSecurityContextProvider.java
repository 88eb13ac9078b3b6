/*
 * Supplies the context; once registered, CLMSecurityContext.get() delegates here.
 */
package com.raltafen.clm.security;

public interface CLMSecurityContextProvider {
	public CLMSecurityContext getSecurityContext();
}
