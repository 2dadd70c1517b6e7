/*
 * Serializable pair of an event name and a payload of type T, which must itself be serializable to
 * serialize.
 */
package com.zaldelia.rxlife.rxbus

import java.io.Serializable

class RxBusEvent<T>(val event:String, val data:T):Serializable{
}
