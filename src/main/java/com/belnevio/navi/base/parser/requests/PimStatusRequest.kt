/*
 * Asks for the PIM status; carries nothing beyond its time stamp.
 */
package com.belnevio.navi.base.parser.requests

class PimStatusRequest(timeStamp: Long) : BaseRequest(timeStamp)
