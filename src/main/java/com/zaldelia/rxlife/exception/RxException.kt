/*
 * Exception that carries an integer type code beside its message and cause; the typed constructors
 * pass through the message/cause constructor and then set type, which otherwise stays 0.
 */
package com.zaldelia.rxlife.exception

class RxException : Exception{

    constructor(message:String,cause: Throwable):super(message,cause){
    }

    constructor():this("",Throwable(""))
    var type:Int = 0
        private set

    constructor(message: String,type: Int):this(message, Throwable(message), type){
        this.type = type
    }

    constructor(cause: Throwable,type: Int):this(cause.message ?: "",cause, type)

    constructor(message: String, cause: Throwable, type: Int):this(message, cause){
        this.type = type
    }
}
