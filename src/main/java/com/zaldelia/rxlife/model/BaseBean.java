package com.zaldelia.rxlife.model;

import java.io.Serializable;

/**
 * 返回数据bean的基类
 */
public abstract class BaseBean<T> implements Serializable {
    /**
     * 返回的响应码
     */
    public abstract int getResponseCode();

    /**
     * 返回的提示信息
     */
    public abstract String getResponseMsg();

    /**
     * 返回的数据对象
     */
    public abstract T getResponseData();
}
