package com.belnevio.navi.base.parser.responses

/**
 * The answer to a request: its time stamp, whether it succeeded and, on failure, why.
 */
open class BaseResponse @JvmOverloads constructor(val timeStamp: Long,
                                                  val success: Boolean,
                                                  val message: String = "") {
    companion object {
        @JvmStatic
        fun success(timeStamp: Long): BaseResponse = BaseResponse(timeStamp, true)
    }
}
