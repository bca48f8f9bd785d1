package com.obrolin.askadoctor.ui.elements;

import com.obrolin.askadoctor.network.network_elements.ConnectedUser;

/**
 * Placeholder row of the doctor search: stands for a doctor not found, to be added by mobile
 * number. The name holds the typed search text, which may be empty.
 */
public class PseudoConnectedUser extends ConnectedUser {

    public PseudoConnectedUser(int userType, String name) {
        setUserType(userType);
        setName(name);
    }
}
