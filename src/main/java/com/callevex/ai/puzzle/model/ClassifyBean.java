/*
 * Serializable category with an ID, name, display value and its list of ImageInfoBean entries.
 */
package com.callevex.ai.puzzle.model;

import com.callevex.ai.puzzle.database.obj.ImageInfoBean;

import java.io.Serializable;
import java.util.List;

public class ClassifyBean implements Serializable {

    public int id;

    public String name;

    public List<ImageInfoBean> list;

    public int display;

}
