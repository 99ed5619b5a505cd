/*
 * Receives link and data events; GlinkAgent calls onOpen, onClose, onLogin and onTextMessageByWan
 * from service broadcasts, and onInitServer once the service is bound.
 */
package com.example.Study.interFace;

/**
 * 连接与数据回调：GlinkAgent 把服务的广播转给它（BaseApplication 实现）。
 */
public interface GlinkNetListener {

    /** 与服务器的TCP连接已登录成功 */
    void onOpen();

    /**
     * GlinkAgent passes the broadcast's DATA_ERROR_CODE extra, or -1 when it is absent, plus the
     * reason text.
     */
    void onLogin(int loginCode, String reason);

    /** 连接关闭或失败 */
    void onClose(int CloseCode, String reason);

    /** 远程（服务器转发）数据 */
    void onTextMessageByWan(String data, String DeviceMac);

    /** 局域网数据 */
    void onTextMessageByLan(String data, String DeviceMac);

    void onHexMessageByWan(byte[] bytes, String DeviceMac);

    void onHexMessageByLan(byte[] bytes, String DeviceMac);

    /** 服务绑定完成 */
    void onInitServer();
}
