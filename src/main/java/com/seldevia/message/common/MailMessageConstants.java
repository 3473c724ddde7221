package com.seldevia.message.common;

import java.util.ResourceBundle;

/**
 * Constants of the messaging application.
 */
public class MailMessageConstants
{
	/**
	 * Texts of the messaging application (com/seldevia/message/common/MessagingApp.properties).
	 */
	public static final ResourceBundle MESSAGINGAPP_RESOURCE_BUNDLE = ResourceBundle.getBundle("com.seldevia.message.common.MessagingApp");
}
