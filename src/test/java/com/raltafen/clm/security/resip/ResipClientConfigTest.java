package com.raltafen.clm.security.resip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResipClientConfigTest {

	private static ResipClientConfig load(Path dir, String server, String serialNumber) throws Exception {
		Files.writeString(dir.resolve("vitale.xml"), "<stream><server>" + server + "<port>8443</port></server></stream>");
		Files.writeString(dir.resolve("lecteurSV.xml"), "<lecteurSV><configuration>" + serialNumber + "</configuration></lecteurSV>");
		return ResipClientConfig.load(dir.toString());
	}

	@Test
	void serverUrlAndDaemonIdFromTheFolder(@TempDir Path dir) throws Exception {
		ResipClientConfig config = load(dir, "<ip>127.0.0.1</ip><hostname>h</hostname>", "<serialnumber>D1</serialnumber>");
		assertEquals("http://127.0.0.1:8443", config.getResipServerURL());
		assertEquals("http://127.0.0.1:8443", config.getResipRESTServerURL());
		assertEquals("D1", config.getResipDaemonId());

		config = load(dir, "<ip></ip><hostname>localhost</hostname>", "<serialnumber>%PATH%</serialnumber>");
		assertEquals("http://localhost:8443", config.getResipRESTServerURL());
		assertEquals(System.getenv("PATH"), config.getResipDaemonId());

		assertEquals(AddressMACInfo.getSerialNumber(), load(dir, "<ip>127.0.0.1</ip>", "").getResipDaemonId());
	}
}
