package galriren;

import java.io.IOException;

/**
 * Carries an IOException of ElfWriter across its visitor methods.
 */
public final class ElfWriteException extends RuntimeException {

    public ElfWriteException(IOException cause) {
        super(cause);
    }

    public final IOException unwrap() {
        return (IOException) getCause();
    }
}
