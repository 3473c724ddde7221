// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.common;

import java.text.MessageFormat;

/**
 * The checked exception of the repository client. The next exception of the chain is the cause when
 * it is itself an {@link IDfException}.
 */
public class DfException extends Exception implements IDfException {
    private static final long serialVersionUID = 1L;

    private String m_message;

    public DfException() {
        super();
    }

    public DfException(String message) {
        super(message);
        m_message = message;
    }

    public DfException(Throwable cause) {
        super(cause);
        m_message = cause == null ? null : (cause.getMessage() != null ? cause.getMessage() : cause.toString());
    }

    public DfException(String message, Throwable cause) {
        super(message, cause);
        m_message = message;
    }

    /**
     * @param messagePattern a {@link MessageFormat} pattern ({0}, {1}, ...; '' for a quote)
     * @param params the values of the pattern's parameters
     */
    public DfException(String messagePattern, String[] params) {
        this(format(messagePattern, params));
    }

    /** The pattern with its parameters filled in; the pattern itself when either is null. */
    static String format(String messagePattern, String[] params) {
        if (messagePattern == null || params == null) {
            return messagePattern;
        }
        return MessageFormat.format(messagePattern, (Object[]) params);
    }

    @Override
    public String getMessage() {
        return m_message;
    }

    public void setMessage(String message) {
        m_message = message;
    }

    /** The message of this exception. */
    public String getMessageId() {
        return m_message;
    }

    @Override
    public IDfException getNextException() {
        Throwable cause = getCause();
        return cause instanceof IDfException ? (IDfException) cause : null;
    }
}
