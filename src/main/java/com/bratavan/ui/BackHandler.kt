package com.bratavan.ui

interface BackHandler {
    /** @return true if the back press has been handled */
    fun handleBack(): Boolean
}
