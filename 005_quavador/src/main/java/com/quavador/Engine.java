package com.quavador;

import com.quavador.params.BaseParams;

/**
 * 引擎接口
 */
public interface Engine {
    /**
     * 设置引擎回调句柄
     * @param listener
     */
    void setListener(BaseParams listener);
    /**
     * 启动使用引擎
     */
    void start();

    /**
     * 停止使用引擎
     */
    void stop();

    /**
     * 释放引擎和相关内存资源
     */
    void release();


    /**
     * 输入错误码，返回错误信息内容
     * @param errId
     * @return 错误信息内容
     */
    String getErrorMessage(int errId);
}
