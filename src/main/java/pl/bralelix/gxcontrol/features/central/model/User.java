/*
 * Serializable holder of a single int, read and written through its getter and setter.
 */
package pl.bralelix.gxcontrol.features.central.model;

import java.io.Serializable;

public class User implements Serializable {

    private int userNameNumber;

    public void setUserNameNumber(int number) { this.userNameNumber = number; }

    public int getUserNameNumber() { return this.userNameNumber; }

}
