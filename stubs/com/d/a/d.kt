// Stand-in for the navigation controller's transaction options com.d.a.d (not served): the
// animations of a push (a(enter, exit)) and of a pop (b(enter, exit)).
package com.d.a

class d private constructor(val enter: Int, val exit: Int, val popEnter: Int, val popExit: Int) {

    class Builder {
        private var enter = 0
        private var exit = 0
        private var popEnter = 0
        private var popExit = 0

        fun a(enter: Int, exit: Int) = apply { this.enter = enter; this.exit = exit }
        fun b(enter: Int, exit: Int) = apply { this.popEnter = enter; this.popExit = exit }
        fun a() = d(enter, exit, popEnter, popExit)
    }

    companion object {
        fun a() = Builder()
    }
}
