/*
 * Serializable banner entry. bean is an untyped Object, so callers must cast it to the type they
 * expect.
 */
package com.callevex.ai.puzzle.model;

import java.io.Serializable;

public class HomeBannerBean implements Serializable {
    public int id;
    public int openType;
    public String openID;
    public String icon;
    public int page;

    public Object bean;
}
