/*
 * Each wrapper's reverse builds nested one-argument functions, last parameter outermost, and calls
 * the original only once all arguments are given.
 */
package play.api.rest

/**
 * Implicit views that turn a function into a curried one taking its arguments in reverse order.
 */
trait ReversibleFunctions {
  
  implicit class ReversibleFunction0[+R](f: () => R) {
    /**
     * With no arguments there is nothing to reorder, so f is returned unchanged.
     */
    def reverse = f
  }
  
  implicit class ReversibleFunction1[T1,+R](f: (T1) => R) {
    def reverse = (v1:T1) => f(v1)
  }
  
  implicit class ReversibleFunction2[T1,T2,+R](f: (T1,T2) => R) {
    /**
     * For f(a, b) = a - b, f.reverse(2)(5) calls f(5, 2) and gives 3.
     */
    def reverse = (v2:T2) => (v1:T1) => f(v1,v2)
  }
  
  implicit class ReversibleFunction3[T1,T2,T3,+R](f: (T1,T2,T3) => R) {
    def reverse = (v3:T3) => (v2:T2) => (v1:T1) => f(v1,v2,v3)
  }
  
  implicit class ReversibleFunction4[T1,T2,T3,T4,+R](f: (T1,T2,T3,T4) => R) {
    def reverse = (v4:T4) => (v3:T3) => (v2:T2) => (v1:T1) => f(v1,v2,v3,v4)
  }
  
  implicit class ReversibleFunction5[T1,T2,T3,T4,T5,+R](f: (T1,T2,T3,T4,T5) => R) {
    def reverse = (v5:T5) => (v4:T4) => (v3:T3) => (v2:T2) => (v1:T1) => f(v1,v2,v3,v4,v5)
  }
  
}

/**
 * Importing this object's members brings the views into scope without mixing in the trait.
 */
object ReversibleFunctions extends ReversibleFunctions
