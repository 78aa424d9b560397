/*
 * Serializable chat user that adds no members to ChatUser.
 */
package com.zenvobex.android.taxista.genericdriver.model;

import java.io.Serializable;

public class Contact extends ChatUser implements Serializable {

}
