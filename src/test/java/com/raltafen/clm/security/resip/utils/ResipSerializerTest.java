/*
 * Checks that ResipSerializer round-trips a HandshakeData's bytes and that deserialize reports
 * MODEL_DESERIALIZATION_ERROR as a CLMSecurityException for a wrong target class, a blank string
 * and a null class.
 */
package com.raltafen.clm.security.resip.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raltafen.clm.security.CLMSecurityException;
import com.raltafen.clm.security.remote.HandshakeData;
import com.raltafen.clm.security.remote.PAOSData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ResipSerializerTest {

	@Test
	void roundTripAndRefusals() throws Exception {
		String serialized = ResipSerializer.serialize(new HandshakeData(new byte[] { 1, 2, 3 }));
		assertArrayEquals(new byte[] { 1, 2, 3 }, ResipSerializer.deserialize(serialized, HandshakeData.class).getBytes());

		// Each refused case must give the same coded exception, not a raw runtime one.
		for (Executable call : new Executable[] { () -> ResipSerializer.deserialize(serialized, PAOSData.class),
				() -> ResipSerializer.deserialize(" ", HandshakeData.class), () -> ResipSerializer.deserialize(serialized, null) }) {
			assertEquals("MODEL_DESERIALIZATION_ERROR", assertThrows(CLMSecurityException.class, call).getCode());
		}
	}
}
