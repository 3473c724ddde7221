package com.seldevia.services.message;

/**
 * The message archive service as seen by COM clients.
 */
public interface IMessageServiceForCOM
{
}
