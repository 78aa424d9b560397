/*
 * Chat message subtype with no added members, used as the message type for broadcasts.
 */
package com.zenvobex.android.taxista.genericdriver.model;

public class IrcMessage extends ChatMessage {

}
