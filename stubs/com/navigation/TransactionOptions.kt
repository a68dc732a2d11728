// Stand-in for the navigation controller's transaction options (not served): the
// animations of a push (animations(enter, exit)) and of a pop (popAnimations(enter, exit)).
package com.navigation

class TransactionOptions private constructor(val enter: Int, val exit: Int, val popEnter: Int, val popExit: Int) {

    class Builder {
        private var enter = 0
        private var exit = 0
        private var popEnter = 0
        private var popExit = 0

        fun animations(enter: Int, exit: Int) = apply { this.enter = enter; this.exit = exit }
        fun popAnimations(enter: Int, exit: Int) = apply { this.popEnter = enter; this.popExit = exit }
        fun build() = TransactionOptions(enter, exit, popEnter, popExit)
    }

    companion object {
        fun builder() = Builder()
    }
}
