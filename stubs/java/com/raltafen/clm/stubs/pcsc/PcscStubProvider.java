package com.raltafen.clm.stubs.pcsc;

import java.security.Provider;

import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

/* Stand-in for the PC/SC card readers (a device): a security provider whose "TerminalFactory" service, type
 * PcscStub, gives the readers of StubReaders. A run selects it with two options:
 * -Djava.security.properties=stubs/pcsc-stub.security (adds this provider after the JDK's ones) and
 * -Djavax.smartcardio.TerminalFactory.DefaultType=PcscStub (read once, when TerminalFactory is initialised). */
public final class PcscStubProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public static final String TYPE = "PcscStub";

	public PcscStubProvider() {
		super("PcscStub", "1.0", "Stand-in PC/SC readers");
		put("TerminalFactory." + TYPE, Factory.class.getName());
	}

	/** The factory: the JCA makes it with the (unused) parameter of TerminalFactory.getInstance. */
	public static final class Factory extends TerminalFactorySpi {

		public Factory(Object params) {
			// no parameter
		}

		@Override
		protected CardTerminals engineTerminals() {
			return new StubReaders.Terminals();
		}
	}
}
