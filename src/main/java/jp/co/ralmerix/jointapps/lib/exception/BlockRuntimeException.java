/*
 * Defines a checked exception whose message always starts with the ID of the block it concerns, in
 * square brackets, optionally followed by detail text and wrapping a cause.
 */
package jp.co.ralmerix.jointapps.lib.exception;

public class BlockRuntimeException extends Exception {

    private static final long serialVersionUID = -7991033201300696347L;

    public BlockRuntimeException(String blockID, String detailMessage) {
        super(createMeaage(blockID, detailMessage));
    }

    public BlockRuntimeException(String blockID, Throwable throwable) {
        // The cause's own message is used as the detail text; if it is null, the message is just
        // the bracketed ID.
        super(createMeaage(blockID, throwable.getMessage()), throwable);
    }

    public BlockRuntimeException(String blockID, String detailMessage, Throwable throwable) {
        super(createMeaage(blockID, detailMessage), throwable);
    }

    /**
     * For example, blockID "b1" with detail "bad value" gives "[b1] bad value", and with null
     * detail gives "[b1]".
     */
    private static String createMeaage(String blockID, String detailMessage) {
        if (detailMessage == null) {
            return "[" + blockID + "]";
        } else {
            return "[" + blockID + "]" + " " + detailMessage;
        }
    }

}
