/*
 * Holds a daemon reply with a text response and a list of port strings. JAXB binds it by field, so
 * the XML element names follow the field names, not the getCommResponse and setCommResponse names.
 */
package com.raltafen.clm.security.resip;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class CommResponse extends DaemonResponse {


    private static final long serialVersionUID = -5851159551056712267L;

    private String response;
    
    /**
     * Starts empty so a reply with no ports yields an empty list, but the setter stores whatever
     * list it is given, null included.
     */
    private List<String> portList = new ArrayList<>();

    public String getCommResponse() {
        return response;
    }

    public void setCommResponse(String response) {
        this.response = response;
    }

	public List<String> getPortList() {
		return portList;
	}

	public void setPortList(List<String> portList) {
		this.portList = portList;
	}

}
