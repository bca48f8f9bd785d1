package com.obrolin.askadoctor.network;

import retrofit.RestAdapter;

public class RestAPI
{


    static AppService bsAppService;


    /**
     * Creates a new service on every call and resets the log level of the shared adapter.
     */
    public static AppService getBsAppService()
    {

        bsAppService = adapter.create(AppService.class);

        // Full request logging happens only when the endpoint contains "test"; this endpoint does
        // not, so logging stays off.
        if ("https://api.backend.example".contains("test"))
            adapter.setLogLevel(RestAdapter.LogLevel.FULL);
        else
            adapter.setLogLevel(RestAdapter.LogLevel.NONE);
        return bsAppService;

    }


    /**
     * The system property askadoctor.api, when set, points the app at another backend, such as the
     * stand-in in stubs/ on this machine.
     */
    static RestAdapter adapter = new RestAdapter.Builder().setEndpoint(System.getProperty("askadoctor.api", "https://api.backend.example")).build();


}
