/*
 * Tests ResipClientConfig.load on a temporary directory holding vitale.xml and lecteurSV.xml.
 * Server URLs come from vitale.xml, taking the ip when set and otherwise the hostname. The daemon
 * id comes from lecteurSV.xml's serialnumber, with %VAR% taken from the environment. An empty
 * serialnumber falls back to a local server's daemon id, then to the MAC-derived serial. The
 * no-argument load uses a default path only on Windows or Mac.
 */
package com.raltafen.clm.security.resip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raltafen.clm.security.CLMSecurityRuntimeException;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResipClientConfigTest {

	@TempDir
	Path dir;

	/**
	 * Writes lecteurSV.xml with mode 0 and the given serialnumber and httpServerPort, then reloads
	 * the whole configuration from the directory. load also needs the vitale.xml each test writes
	 * first.
	 */
	private String daemonId(String serialnumber, String httpServerPort) throws Exception {
		Files.writeString(dir.resolve("lecteurSV.xml"), "<lecteurSV><configuration><modeLecteur>0</modeLecteur><serialnumber>"
				+ serialnumber + "</serialnumber></configuration><httpServerPort>" + httpServerPort + "</httpServerPort></lecteurSV>");
		return ResipClientConfig.load(dir.toString()).getResipDaemonId();
	}

	@AfterEach
	void restorePort() {
		// Same reset as in LectureResipTest, so the shared LectureResip port never keeps a test's
		// value.
		LectureResip.INSTANCE.setPort("8083");
	}

	@Test
	void serverUrlFromIpElseHostname() throws Exception {
		Files.writeString(dir.resolve("vitale.xml"), "<stream><server><ip>127.0.0.1</ip><hostname>h</hostname><port>8443</port></server></stream>");
		// A literal serialnumber is used as the daemon id as it stands, even with an empty port.
		assertEquals("D1", daemonId("D1", ""));
		ResipClientConfig config = ResipClientConfig.load(dir.toString());
		assertEquals("http://127.0.0.1:8443", config.getResipServerURL());
		assertEquals("http://127.0.0.1:8443", config.getResipRESTServerURL());
		// An empty ip element falls through to the hostname.
		Files.writeString(dir.resolve("vitale.xml"), "<stream><server><ip></ip><hostname>localhost</hostname><port>8443</port></server></stream>");
		assertEquals("http://localhost:8443", ResipClientConfig.load(dir.toString()).getResipRESTServerURL());
	}

	@Test
	void daemonIdFromEnvironmentElseLocalServerElseMacAddress() throws Exception {
		Files.writeString(dir.resolve("vitale.xml"), "<stream><server><ip>127.0.0.1</ip><port>8080</port></server></stream>");
		HttpServer server = LectureResipTest.startLocalResip();
		String port = String.valueOf(server.getAddress().getPort());
		try {
			// "%HOME%" resolves to the HOME environment variable, whatever that is on the machine
			// running the test.
			assertEquals(System.getenv("HOME"), daemonId("%HOME%", port));
			// An empty serialnumber takes the daemon id served by the local server on the given
			// port.
			assertEquals("CLM-RESIP-0001", daemonId("", port));
		} finally {
			server.stop(0);
		}
		// Same port, server stopped: the id falls back to AddressMACInfo's serial number.
		assertEquals(AddressMACInfo.getSerialNumber(), daemonId("", port));
	}

	@Test
	void defaultPathOnWindowsAndMacOnly() {
		String os = System.getProperty("os.name");
		try {
			// Only os.name changes; with no JFSE client installed, load fails with a message
			// naming the default vitale.xml path.
			System.setProperty("os.name", "Windows 11");
			assertEquals("Config file does not exists : C:/JFSE/Client/vitale.xml",
					assertThrows(CLMSecurityRuntimeException.class, ResipClientConfig::load).getMessage());
			System.setProperty("os.name", "Mac OS X");
			assertEquals("Config file does not exists : /Applications/JFSE/Client/vitale.xml",
					assertThrows(CLMSecurityRuntimeException.class, ResipClientConfig::load).getMessage());
			System.setProperty("os.name", "Linux");
			// Other systems have no default path and get UnsupportedOperationException.
			assertThrows(UnsupportedOperationException.class, ResipClientConfig::load);
		} finally {
			System.setProperty("os.name", os);
		}
	}
}
