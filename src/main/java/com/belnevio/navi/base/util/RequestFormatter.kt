package com.belnevio.navi.base.util

import com.belnevio.navi.base.parser.requests.BaseRequest

import java.lang.reflect.Modifier

/**
 * A request as one log line: its class and every field, the base class's first.
 */
object RequestFormatter {

    @JvmStatic
    fun format(request: BaseRequest): String {
        val classes = generateSequence<Class<*>>(request.javaClass) { it.superclass }
                .takeWhile { it != Any::class.java }
                .toList().asReversed()
        val fields = classes.flatMap { it.declaredFields.filterNot { field -> Modifier.isStatic(field.modifiers) } }
        return fields.joinToString(", ", request.javaClass.simpleName + "{", "}") {
            it.isAccessible = true
            it.name + "=" + it.get(request)
        }
    }
}
