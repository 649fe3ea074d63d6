/*
 * Builds a fresh APIPostClass or APIGetClass on each call, gives it the shared delegate, URL and
 * timeout, then executes it. A new task is needed every time because an AsyncTask instance can
 * execute only once.
 */
package com.dorvetec.dblibrarybeta;

import com.idtechproducts.device.StructConfigParameters;

/**
 * This is the sdk wrapper that uses APIGetClass and APIPostClass
 */
public class ProfileManager {

    private RESTResponse delegate = null;

    private APIPostClass postTask;
    private APIGetClass getTask;
    /**
     * Passed to each task's setTimeout, in milliseconds.
     */
    private int timeOut = 1500;

    private String url = "http://203.0.113.10:8080/api/devices";

    public ProfileManager(RESTResponse response){
        delegate = response;
    }

    /**
     * Affects only tasks started after this call.
     */
    public void setTimeout(int timeoutMillis){timeOut = timeoutMillis;}

    public void doPost(StructConfigParameters structConfigParameters){
        postTask = new APIPostClass(delegate);
        postTask.setUrlString(url);
        postTask.setTimeout(timeOut);
        postTask.execute(structConfigParameters);
    }

    public void doGet(){
        getTask = new APIGetClass(delegate);
        getTask.setUrlString(url);
        getTask.setTimeout(timeOut);
        getTask.execute();
    }
}
