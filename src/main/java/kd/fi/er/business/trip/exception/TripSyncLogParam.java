/*
 * Holds one row of the er_trip_log sync log in memory. Callers create it with trace id, provider
 * and function, fill the other fields through setters, and TripSyncLogUtils.saveLogs later copies
 * the fields into the entity. requesturl has only a getter and synctime only a setter, and
 * saveLogs writes neither of them.
 */
package kd.fi.er.business.trip.exception;

import java.util.Date;

/**
 * 商旅同步日志（er_trip_log）的一条记录
 */
public class TripSyncLogParam {

    private String traceid;
    private String server;
    private String function;
    private String servernumber;
    private String functionnumber;
    /** A 成功，B 失败 */
    private String status;
    private String message;
    private String requesturl;
    /**
     * Kept as Object. saveLogs stores text unchanged and turns any other value into JSON.
     */
    private Object requestdata;
    private Object responsedata;
    private String billno;
    private Date synctime;

    /**
     * Leaves every field null, including traceid, server and function, which have no setters.
     */
    public TripSyncLogParam() {
    }

    public TripSyncLogParam(String traceid, String server, String function) {
        this.traceid = traceid;
        this.server = server;
        this.function = function;
    }

    public String getTraceid() {
        return traceid;
    }

    public String getServer() {
        return server;
    }

    public String getFunction() {
        return function;
    }

    public String getServernumber() {
        return servernumber;
    }

    public void setServernumber(String servernumber) {
        this.servernumber = servernumber;
    }

    public String getFunctionnumber() {
        return functionnumber;
    }

    public void setFunctionnumber(String functionnumber) {
        this.functionnumber = functionnumber;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRequesturl() {
        return requesturl;
    }

    public Object getRequestdata() {
        return requestdata;
    }

    public void setRequestdata(Object requestdata) {
        this.requestdata = requestdata;
    }

    public Object getResponsedata() {
        return responsedata;
    }

    public void setResponsedata(Object responsedata) {
        this.responsedata = responsedata;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    /**
     * There is no getter, so the value set here is not read anywhere in these classes.
     */
    public void setSynctime(Date synctime) {
        this.synctime = synctime;
    }
}
