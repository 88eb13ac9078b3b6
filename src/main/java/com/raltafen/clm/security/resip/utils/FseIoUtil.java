package com.raltafen.clm.security.resip.utils;

import com.raltafen.clm.security.resip.DaemonConfig;
import com.raltafen.clm.security.resip.DaemonInput;
import com.raltafen.clm.security.resip.entity.CardReader;
import com.raltafen.clm.security.resip.entity.FseIo;
import com.raltafen.clm.security.resip.entity.GenericCall;
import com.raltafen.clm.security.resip.entity.Integrator;
import com.raltafen.clm.security.resip.entity.Method;
import com.raltafen.clm.security.resip.entity.Parameters;
import com.raltafen.clm.security.resip.entity.Params;
import com.raltafen.clm.security.resip.entity.ReturnMode;
import com.raltafen.clm.security.resip.entity.SignAssertion;

import jakarta.xml.bind.JAXB;

import java.io.StringWriter;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Classe utilitaire pour la construction de l'objet fseIo.
 *
 */
public class FseIoUtil {

    private static final Logger LOGGER = LogManager.getLogger(FseIoUtil.class);

    private static final String PCSC = "PCSC";

    private FseIoUtil() {
        // Hide utilities.
    }

    /**
     * Construit le FseIo destiné à un appel REST.
     *
     * @param config la configuration du daemon.
     * @param input  les paramètres à passer à la méthode.
     * @return fseIo pour appel REST
     */
    public static FseIo prepareRestRequest(DaemonConfig config, DaemonInput input) {
        // Par défaut la trame CPS est activée.
        if (input.getCpsFrameEnabled() == null) {
            // This changes the caller's input object, so the default stays on it after the call.
            input.setCpsFrameEnabled(Boolean.TRUE);
        }

        StringWriter writer = new StringWriter();
        JAXB.marshal(input, writer);
        // The XML travels as an opaque base64 buffer inside fseIo rather than as nested elements.
        String buffer = new String(Base64.getEncoder().encode(writer.toString().getBytes()));

        // Only the logged copy is masked; the encoded buffer still holds the real PIN. The pattern
        // only matches a pinCode element with plain text content.
        LOGGER.debug("daemoninput param : {}", writer.toString().replaceAll("<pinCode>[^<]*</pinCode>", "<pinCode>****</pinCode>"));

        // Construction de l'objet fseIo.
        FseIo fseIo = new FseIo();
        fseIo.setIdJfse(config.getIdJfse());
        GenericCall genericCall = new GenericCall();
        genericCall.setBuffer(buffer);
        // The REST path wraps the buffer in Params under the generic method name. The mobile path
        // uses a different method and Parameters, so the two wrappers are not interchangeable.
        fseIo.setMethod(prepareMethod("CLM-genericCall", new Params(genericCall)));
        fseIo.setIntegrator(prepareIntegrator(config.getIntegratorKey(), config.getIntegratorName()));
        fseIo.setCardReader(prepareCardReader(config.getDaemonId()));
        // Both request kinds use return mode 1.
        fseIo.setReturnMode(new ReturnMode(1));

        return fseIo;
    }

    /**
     * Construit le FseIo destiné à un appel Mobile.
     *
     * @param config la configuration du daemon.
     * @param input  les paramètres à passer à la méthode.
     * @return fseIo pour appel de signature d'assertion
     */
    public static FseIo prepareMobileRequest(DaemonConfig config, DaemonInput input) {
        // Construction de fseIo.
        FseIo fseIo = new FseIo();
        fseIo.setIdJfse(config.getIdJfse());

        StringWriter writer = new StringWriter();
        JAXB.marshal(input, writer);
        // Unlike the REST path, the CPS frame flag is not defaulted here and is marshalled as the
        // caller left it.
        String buffer = new String(Base64.getEncoder().encode(writer.toString().getBytes()));

        SignAssertion signAssertion = new SignAssertion();
        signAssertion.setBuffer(buffer);

        fseIo.setMethod(prepareMethod("TLSI-signAssertion", new Parameters(signAssertion)));

        fseIo.setIntegrator(prepareIntegrator(config.getIntegratorKey(), config.getIntegratorName()));
        fseIo.setCardReader(prepareCardReader(config.getDaemonId()));
        fseIo.setReturnMode(new ReturnMode(1));

        return fseIo;
    }

    /**
     * Construit la méthode.
     *
     * @param methodName la méthode à appeler dans fse.
     * @param parameters les paramètres de la méthode. L'instance est dépendante de la méthode.
     * @return la méthode
     */
    private static Method prepareMethod(String methodName, Object parameters) {
        Method method = new Method();
        method.setName(methodName);
        method.setParameters(parameters);
        // Every method built by this class is flagged as a service call.
        method.setService(true);
        return method;
    }

    /**
     * Construit l'intégrateur.
     *
     * @param integratorKey  la clé de l'intégrateur.
     * @param integratorName le nom de l'intégrateur.
     * @return l'intégrateur
     */
    private static Integrator prepareIntegrator(String integratorKey, String integratorName) {
        Integrator integrator = new Integrator();
        integrator.setName(integratorName);
        integrator.setKey(integratorKey);
        return integrator;
    }

    /**
     * Construit le lecteur de cartes.
     *
     * @param readerId l'id du lecteur de cartes.
     * @return le lecteur de cartes
     */
    private static CardReader prepareCardReader(String readerId) {
        CardReader cardReader = new CardReader();
        // Channel and reader are fixed at "0" and the protocol at PCSC. Only the id varies, and
        // callers pass the daemon id.
        cardReader.setChannel("0");
        cardReader.setId(readerId);
        cardReader.setProtocol(PCSC);
        cardReader.setReader("0");
        return cardReader;
    }
}
