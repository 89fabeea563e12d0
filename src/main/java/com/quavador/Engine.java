package com.quavador;

import com.quavador.params.BaseParams;

/**
 * 引擎接口
 */
public interface Engine {
    /**
     * 启动使用引擎
     * @param listener
     */
    void start(BaseParams listener);

    /**
     * 停止使用引擎
     */
    void stop();

    /**
     * Ends the request without its result.
     */
    void cancel();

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
