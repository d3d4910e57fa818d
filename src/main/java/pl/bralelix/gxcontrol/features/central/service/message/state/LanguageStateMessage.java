/*
 * Holds one boxed Integer language value set at construction, so unlike a primitive int it may be
 * null.
 */
package pl.bralelix.gxcontrol.features.central.service.message.state;

public class LanguageStateMessage {

    private final Integer language;

    public Integer getLanguage() {
        return language;
    }


    public LanguageStateMessage(Integer language) {
        this.language = language;
    }
}
