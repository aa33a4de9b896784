package com.valnetia.roamreaderunifiedapi.data;

import com.landicorp.emv.comm.api.CommParameter;

/**
 * Every operation delegates to the wrapped CommParameter.
 */
public class CalibrationParameters {
    private CommParameter params;
    public CalibrationParameters(){
        params = new CommParameter();
    }
    /**
     * Stored as given; a null here makes load, save and toString throw NullPointerException.
     */
    public CalibrationParameters(CommParameter params){
        this.params = params;
    }
    public CommParameter getParams(){
        return this.params;
    }

    /**
     * Load comm parameter from a local file.
     */
    public boolean load(String localFileName){
        return this.params.load(localFileName);
    }

    /**
     * Save comm parameter into local file.
     */
    public boolean save(String localFileName){
        return this.params.save(localFileName);
    }

    /**
     * print stored parameter.
     */
    @Override
    public String toString(){
        return this.params.toString();
    }
}
