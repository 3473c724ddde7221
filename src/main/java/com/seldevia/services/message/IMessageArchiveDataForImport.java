package com.seldevia.services.message;

/**
 * Message data handed to the import of a message archive object.
 */
public interface IMessageArchiveDataForImport extends IMessageArchiveData
{
}
