package com.dorvetec.dblibrarybeta;

import com.idtechproducts.device.StructConfigParameters;

/**
 * This is the sdk wrapper that uses APIGetClass and APIPostClass
 */
public class ProfileManager {

    private RESTResponse delegate = null;

    private APIPostClass postClass;
    private APIGetClass getClass;
    /**
     * Passed to each task's setTimeout. setConnectTimeout reads 1500 as milliseconds.
     */
    private int timeOut = 1500;

    private String url = "http://203.0.113.10:8080/api/devices";

    public ProfileManager(RESTResponse response){
        delegate = response;
    }

    public void setTimeout(int timeoutSeconds){timeOut = timeoutSeconds;}

    /**
     * A new task is built on every call because an AsyncTask can execute only once. Results go to
     * the shared delegate.
     */
    public void doPost(StructConfigParameters structConfigParameters){
        postClass = new APIPostClass(delegate);
        postClass.setUrlString(url);
        postClass.setTimeout(timeOut);
        postClass.execute(structConfigParameters);
    }

    public void doGet(){
        getClass = new APIGetClass(delegate);
        getClass.setUrlString(url);
        getClass.setTimeout(timeOut);
        getClass.execute();
    }
}
