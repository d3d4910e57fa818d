/*
 * Holds one trouble entry's memory, trouble and index values plus two SIM flags, filled either
 * through setters or from a TroubleState.
 */
package pl.bralelix.gxcontrol.features.central.model;

import pl.bralelix.gxcontrol.database.domain.TroubleState;
import pl.bralelix.gxcontrol.features.central.model.abs.CentralComponent;

public class Trouble extends CentralComponent<TroubleState> {

    private int memory;
    private int trouble;
    /**
     * Boxed, so it stays null until set or copied from a state.
     */
    private Integer index;
    private boolean isSim1CME;
    private boolean isSim2CME;

    public Trouble(int number) {
        super(number);
    }

    public void setMemory(int memory) { this.memory = memory; }

    public int getMemory() { return this.memory; }

    public void setTrouble(int trouble) { this.trouble = trouble; }

    public int getTrouble() { return this.trouble; }

    public void setIndex(Integer index) { this.index = index; }

    public Integer getIndex() { return this.index; }

    public void setSim1CME(boolean isSim1CME) { this.isSim1CME = isSim1CME; }

    public boolean isSim1CME() { return this.isSim1CME; }

    public void setSim2CME(boolean isSim2CME) { this.isSim2CME = isSim2CME; }

    public boolean isSim2CME() { return this.isSim2CME; }

    /**
     * Copies only memory, trouble and index from the state; the two SIM flags keep whatever their
     * setters last stored.
     */
    @Override public void updateFromState(TroubleState state) {
        this.memory = state.getMemory();
        this.trouble = state.getTrouble();
        this.index = state.getIndex();
    }

}
