/*
 * Stand-in for the maker's common library (not served by any registry): the signed-in user.
 */
package com.technorides.common.users;

public interface UserService {

    UserInfo userInfo();
}
