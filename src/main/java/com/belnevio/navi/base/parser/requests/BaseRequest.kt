package com.belnevio.navi.base.parser.requests

/**
 * A request from the taxi app; the response carries the same time stamp back.
 */
open class BaseRequest(val timeStamp: Long)
