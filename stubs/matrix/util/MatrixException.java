/*
 * Stand-in for the 3DSpace API (not the maker's code): the server's exception.
 */
package matrix.util;

public class MatrixException extends Exception {
    public MatrixException(String message) {
        super(message);
    }

    public MatrixException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
