/*
 * Static argument guards that throw IllegalArgumentException, with an optional message, when a
 * list is empty or a reference is null.
 */
package com.alnolix.mpos.sdk.utils;

import java.util.List;

public class InputParameterValidation {


    public static void requiresNonEmpty(List input){
        requiresNonEmpty(input,null);
    }

    public static void requiresNonEmpty(List input,String message){
        // The list itself must be non-null; a null list fails at isEmpty with a
        // NullPointerException instead.
        if(input.isEmpty()){
            throw new IllegalArgumentException(message);
        }
    }

    public static void requiresNonNull(Object input){
        requiresNonNull(input,null);
    }

    public static void requiresNonNull(Object input,String message){
        if(input == null){
            throw new IllegalArgumentException(message);
        }
    }



}
