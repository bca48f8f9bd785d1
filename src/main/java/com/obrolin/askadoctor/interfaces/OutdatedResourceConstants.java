/*
 * Four public string constants, each naming a kind of resource by a short lowercase key.
 */
package com.obrolin.askadoctor.interfaces;

public class OutdatedResourceConstants
{

    public static final String RESOURCE_USER = "user";
    public static final String RESOURCE_CHAT = "chat";
    public static final String RESOURCE_REFERREL_CODE = "referrel_code";
    public static final String RESOURCE_MEDIA = "media";
}
