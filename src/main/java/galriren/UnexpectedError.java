package galriren;

import com.fenreren.product.error.ProductError;

/**
 * The unexpected error (ProductError -1) whose text carries the message of what was thrown.
 */
public class UnexpectedError extends ProductError {

    private final Throwable cause;

    public UnexpectedError(Throwable cause) {
        this.cause = cause;
        this.code = -1;
    }

    @Override
    public String getText() {
        String message = cause.getMessage();
        return super.getText() + ": " + (message == null ? cause.toString() : message);
    }
}
