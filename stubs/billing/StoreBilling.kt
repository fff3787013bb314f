package billing

/**
 * Stand-in for the app store's billing service, which can't be had here: nothing is ever paid, so every purchase
 * answers unpaid. Only a test's own call may set [paid].
 */
object StoreBilling {
    var paid = false

    /** Buys [plan] (the user's pick when null) and answers whether it was paid. */
    fun purchase(plan: String?): Boolean = paid
}
