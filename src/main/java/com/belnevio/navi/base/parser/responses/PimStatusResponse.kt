/*
 * Answer to a PIM status request; @JvmOverloads lets Java callers leave out the message, which
 * defaults to empty.
 */
package com.belnevio.navi.base.parser.responses

class PimStatusResponse @JvmOverloads constructor(timeStamp: Long,
                                                  success: Boolean,
                                                  message: String = "") : BaseResponse(timeStamp, success, message)
