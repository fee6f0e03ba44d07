/*
 * Stand-in for the push library's registration callback (see PushAgent): told the phone's token.
 */
package com.umeng.message;

public interface IUmengRegisterCallback {

    void onSuccess(String deviceToken);
}
