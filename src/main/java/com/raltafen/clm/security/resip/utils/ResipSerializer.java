/*
 * Turns objects into Base64 text with Java serialization and back, and wraps every failure in a
 * CLMSecurityException carrying a model error code. deserialize decodes the text, reads one object
 * through a filter from rootTypeFilter, then casts it to the requested type. serialize writes the
 * object and encodes the bytes as UTF-8 Base64 text.
 */
package com.raltafen.clm.security.resip.utils;

import com.raltafen.clm.security.CLMSecurityException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;

@Log4j2
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ResipSerializer {

	private static final String MODEL_DESERIALIZATION_ERROR = "MODEL_DESERIALIZATION_ERROR";
	private static final String MODEL_SERIALIZATION_ERROR = "MODEL_SERIALIZATION_ERROR";

	public static <T> T deserialize(final String modelInString, final Class<T> classType) throws CLMSecurityException {
		// Null, empty and whitespace-only input all stop here, before any decoding.
		if (StringUtils.isBlank(modelInString)) {
			throw new CLMSecurityException(MODEL_DESERIALIZATION_ERROR, "Cannot deserialize null or empty string");
		}
		if (classType == null) {
			throw new CLMSecurityException(MODEL_DESERIALIZATION_ERROR, "Missing class type to deserialize");
		}
		log.debug("Deserializing class type : {}", classType);
		if (log.isDebugEnabled()) {
			// The path comes from the class name, e.g. a.b.C becomes /a/b/C.class; a null resource
			// is logged as "null".
			final URL resource = classType.getResource("/" + classType.getName().replace('.', '/') + ".class");
			log.debug("Location : {}, superclass : {}, SerialVersion UUID : {}", resource == null ? "null" : resource.getPath(),
					classType.getSuperclass(), ObjectStreamClass.lookup(classType).getSerialVersionUID());
		}
		try (final ObjectInputStream objectInputStream = new ObjectInputStream(
				new ByteArrayInputStream(Base64.getDecoder().decode(modelInString.getBytes())))) {
			// The filter must be set before readObject, since it judges each class as the stream
			// reads it.
			objectInputStream.setObjectInputFilter(rootTypeFilter(classType));
			// Invalid Base64, a rejected class or a failed cast all reach the catch below and
			// become MODEL_DESERIALIZATION_ERROR.
			return classType.cast(objectInputStream.readObject());
		} catch (final Exception e) {
			throw new CLMSecurityException(MODEL_DESERIALIZATION_ERROR, e, e.getMessage());
		}
	}

	private static ObjectInputFilter rootTypeFilter(final Class<?> classType) {
		final ObjectInputFilter serialFilter = ObjectInputFilter.Config.getSerialFilter();
		// A one-element array lets the lambda change this flag; each call gets a fresh one, so
		// streams share no state.
		final boolean[] rootChecked = { false };
		return info -> {
			// Only the first callback naming a class is compared to classType; callbacks for array
			// lengths, depth or references carry no class and skip this test.
			if (!rootChecked[0] && info.serialClass() != null) {
				rootChecked[0] = true;
				if (!classType.isAssignableFrom(info.serialClass())) {
					return ObjectInputFilter.Status.REJECTED;
				}
			}
			// Every callback still goes to the JVM-wide filter read when this filter was built;
			// with none set, UNDECIDED leaves the default rules in force.
			return serialFilter == null ? ObjectInputFilter.Status.UNDECIDED : serialFilter.checkInput(info);
		};
	}

	public static String serialize(final Object modelToSerialize) throws CLMSecurityException {
		if (modelToSerialize instanceof final SecureRandom secureRandom) {
			log.debug("Serializing SecureRandom type, using algorithm : " + secureRandom.getAlgorithm());
			log.debug("SerialVersion UUID : " + ObjectStreamClass.lookup(modelToSerialize.getClass()).getSerialVersionUID());
		}
		try (final ByteArrayOutputStream bytesOutput = new ByteArrayOutputStream();
				final ObjectOutputStream dataOutput = new ObjectOutputStream(bytesOutput)) {
			dataOutput.writeObject(modelToSerialize);
			final byte[] bytes = bytesOutput.toByteArray();
			return new String(Base64.getEncoder().encode(bytes), StandardCharsets.UTF_8);
		} catch (final IOException e) {
			throw new CLMSecurityException(MODEL_SERIALIZATION_ERROR, e, e.getMessage());
		}
	}
}
