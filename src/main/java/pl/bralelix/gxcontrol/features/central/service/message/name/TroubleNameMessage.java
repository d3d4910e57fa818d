package pl.bralelix.gxcontrol.features.central.service.message.name;

/**
 * The name of one trouble, by its index.
 */
public class TroubleNameMessage {

    private Integer index;
    private String name;

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
