/*
 * Stores one event read from a Central as a row of the Event table. Each row holds an index, two
 * monitoring states, an optional Integer code and an integer timestamp, and links to the central
 * by a foreign key.
 */
package pl.bralelix.gxcontrol.database.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.bralelix.gxcontrol.database.dao.EventsDao;

@DatabaseTable(tableName = "Event", daoClass = EventsDao.class)
public class Event {

    @DatabaseField(generatedId = true)
    protected Long id;
    @DatabaseField
    protected int index;
    @DatabaseField
    private int monitoringStateS1;
    @DatabaseField
    private int monitoringStateS2;
    @DatabaseField
    protected Integer code;
    /**
     * The timestamp is kept as an int rather than a long or Date, so it holds whatever integer the
     * caller sets.
     */
    @DatabaseField
    private int timestamp;
    @DatabaseField(foreign = true)
    protected Central central;

    public Event() {
    }
    public Event(Long id_) {
        id = id_;
    }

    /**
     * index and both monitoring states are not set here and stay 0 until their setters run.
     */
    public Event(Long id_, Integer code_, int timestamp_, Central central_) {
        id = id_;
        code = code_;
        timestamp = timestamp_;
        central = central_;
    }

    public void setId(Long id_){
        id = id_;
    }

    public Long getId(){
        return id;
    }

    /**
     * The setters that take Integer unbox into int fields, so passing null throws
     * NullPointerException. The getters box the stored ints back.
     */
    public void setIndex(Integer index_){
        index = index_;
    }

    public Integer getIndex(){
        return index;
    }

    public void setMonitoringStateS1(Integer monitoringState_){
        monitoringStateS1 = monitoringState_;
    }

    public Integer getMonitoringStateS1(){
        return monitoringStateS1;
    }

    public void setMonitoringStateS2(Integer monitoringState_){
        monitoringStateS2 = monitoringState_;
    }

    public Integer getMonitoringStateS2(){
        return monitoringStateS2;
    }

    public void setCode(Integer code_) {
        code = code_;
    }

    public Integer getCode() {
        return code;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp_) {
        timestamp = timestamp_;
    }

    public void setCentral(Central central_){
        central = central_;
    }

    public Central getCentral(){
        return central;
    }
}
