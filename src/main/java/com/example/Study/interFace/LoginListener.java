/*
 * Callback for a login attempt, returning a message entity, an error code and a status text.
 */
package com.example.Study.interFace;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * 登录结果回调，errcode 2 为失败。
 */
public interface LoginListener extends IInterface {

    void onLoginUser(MessageEntity entity, int errcode, String status) throws RemoteException;
}
