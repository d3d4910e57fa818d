package pl.bralelix.gxcontrol.features.central.service.message;

public class ErrorMessage {

    public enum ErrorType {
        LOST_CONNECTION,
        INCORRECT_PASSWORD
    }

    private final ErrorType type;

    public ErrorMessage(ErrorType type) {
        this.type = type;
    }

    public ErrorType getType() {
        return type;
    }
}
