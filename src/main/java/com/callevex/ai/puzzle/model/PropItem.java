/*
 * Item record with a copy method.
 */
package com.callevex.ai.puzzle.model;

public class PropItem {
    public int propId;
    public int count;
    public int any;
    public String icon;
    /**
     * Field-by-field copy; icon shares the same String reference, which is harmless because
     * Strings are immutable.
     */
    public PropItem copy(){
        PropItem item=new PropItem();
        item.propId=propId;
        item.count=count;
        item.any=any;
        item.icon = icon;
        return item;
    }
}
