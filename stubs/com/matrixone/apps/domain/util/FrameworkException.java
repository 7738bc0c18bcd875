/*
 * Stand-in for the 3DSpace API (not the maker's code): the framework's exception.
 */
package com.matrixone.apps.domain.util;

import matrix.util.MatrixException;

public class FrameworkException extends MatrixException {
    public FrameworkException(String message) {
        super(message);
    }

    public FrameworkException(Throwable cause) {
        super(cause);
    }
}
