import com.raltafen.clm.security.CLMSecurityContext;
import com.raltafen.clm.security.CPSAccessMode;
import com.raltafen.clm.security.assertion.Assertion;

import java.util.Map;

/** The library through the RESIP server stand-in: java -cp "$CP" example/Example.java http://127.0.0.1:8090 */
public class Example {

	/**
	 * args[0] is the RESIP server URL; without it the run fails with
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws Exception {
		// the web client's settings: RESIP server, the daemon on the card's machine, the integrator
		CLMSecurityContext.initFromMap(Map.of(CPSAccessMode.RESIP_SERVER_URL, args[0], CPSAccessMode.RESIP_DAEMON_ID, "D1",
				CPSAccessMode.RESIP_SERVER_TYPE, "REST"));
		// initFromMap sets only these three settings, so the JFSE id and the integrator name and
		// key are set on the context afterwards.
		CLMSecurityContext context = CLMSecurityContext.get();
		context.setResipJfseId("J1");
		context.setResipIntegratorName("N1");
		context.setResipIntegratorKey("K1");

		Assertion assertion = new Assertion();
		System.out.println("SAML assertion (base64): " + assertion.createAssertionMDK("APP-42", null));
		System.out.println("daemon WSSE token (base64): " + assertion.createTSN("U1", true));
		System.out.println("local WSSE token: " + assertion.createTSN());
	}
}
