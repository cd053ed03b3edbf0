// Stand-in for the Meiqia chat SDK's init callback.
package com.meiqia.core.callback

interface OnInitCallback {
    fun onSuccess(clientId: String)

    fun onFailure(code: Int, message: String)
}
