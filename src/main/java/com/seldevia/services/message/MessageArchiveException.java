package com.seldevia.services.message;

import com.seldevia.fc.common.DfException;

/**
 * Exception thrown by the message archive service. Messages have the form
 * "MessageArchiveException::[EX_KEY]error: text {0}"; the parameters fill the placeholders.
 */
public class MessageArchiveException extends DfException
{
  public MessageArchiveException(String message)
  {
    super(message);
  }

  public MessageArchiveException(String message, String[] params)
  {
    super(message, params);
  }

  public MessageArchiveException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public MessageArchiveException(Throwable cause)
  {
    super(cause);
  }
}
