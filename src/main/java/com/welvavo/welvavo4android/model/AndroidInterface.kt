/*
 * Declares a class exposing one public method, goToCharge, which takes no arguments.
 */
package com.welvavo.welvavo4android.model

class AndroidInterface{
    public fun goToCharge(){
    }

}
