package org.jalbebex.spark.rdd.trycatch

import scala.util.{ Success, Failure }
import scala.reflect.ClassTag

private[jalbebex] object TryCatchHelpers {
    /**
     * This receives the input that caused the failure together with the exception it threw.
     */
    type errorHandlerFn[X] = (X, Throwable) => Unit
    type errorHandlerBuilder[X] = String => errorHandlerFn[X]

    /**
     * Returns a function that executes the supplied function f in a
     * Try statement and in the case of an exception, executes the
     * errorHandler callback function with the input parameter of f that
     * caused the exception as well as the exception.
     *
     * @param f - The function to wrap in a Try
     * @param errorHandler - the callback errorHandler function
     * @tparam X - the input type of the original function
     * @tparam Y - the output type of the original function
     * @return - a new function that wraps the original function in a Try,
     *         executes the callback if there is an exception and
     *         yields a TryCatchResultWithInput[X,Y] instance as a result of execution.
     */
    def tryCatchResult[X, Y](f: X => Y, errorHandler: errorHandlerFn[X]): X => TryCatchResultWithInput[X, Y] = {
        (x: X) =>
            try {
                new TryCatchResultWithInput(x, Success(f(x)))
            } catch {
                // Every Throwable is caught here, fatal errors included, not only NonFatal ones.
                // The input and the exception both go to errorHandler before the Failure is
                // recorded.
                case t: Throwable =>
                    // If errorHandler itself throws, that exception escapes the wrapper and no
                    // result is produced for x.
                    errorHandler(x, t)
                    new TryCatchResultWithInput(x, Failure(t))
            }
    }

    /**
     * Returns a PartialFunction that executes the supplied function f in a
     * Try statement and in the case of an exception, executes the
     * errorHandler callback function with the input parameter of f that
     * caused the exception as well as the exception.
     *
     * @param f - The function to wrap in a Try
     * @param errorHandler - the callback errorHandler function
     * @tparam X - the input type of the original function
     * @tparam Y - the output type of the original function
     * @return - a new function that wraps the original function in a Try,
     *         executes the callback if there is an exception and
     *         yields a TryCatchResultWithInput[X,Y] instance as a result of execution.
     */

    def tryCatchResult[X, Y](f: PartialFunction[X, Y], errorHandler: errorHandlerFn[X]): PartialFunction[X, TryCatchResultWithInput[X, Y]] = {
        new PartialFunction[X, TryCatchResultWithInput[X, Y]] {
            // This delegates to f, so callers that test isDefinedAt first, such as collect, skip
            // the same inputs f would skip. The wrapper never widens f's domain.
            override def isDefinedAt(x: X): Boolean = f.isDefinedAt(x)

            override def apply(x: X): TryCatchResultWithInput[X, Y] = {
                // If apply is called on an input outside f's domain, whatever f throws is caught
                // and handled like any other failure.
                try {
                    new TryCatchResultWithInput(x, Success(f(x)))
                } catch {
                    case t: Throwable =>
                        errorHandler(x, t)
                        new TryCatchResultWithInput(x, Failure(t))

                }
            }
        }
    }

    /**
     * Returns a Unit returning function that executes the supplied function f in a
     * Try statement and in the case of an exception, executes the
     * errorHandler callback function with the input parameter of f that
     * caused the exception as well as the exception.
     *
     * @param f - The Unit returning function to wrap in a Try
     * @param errorHandler - the callback errorHandler function
     * @tparam X - the input type of the original function
     * @return - a new function that wraps the original function in a Try
     *         and executes the callback if there is an exception
     */
    def tryCatchAndHandle[X](f: X => Unit, errorHandler: errorHandlerFn[X]): X => Unit = {
        (x: X) =>
            try {
                f(x)
            } catch {
                case t: Throwable => errorHandler(x, t)
            }
    }

    /**
     * Returns a function that executes the supplied function f in a
     * Try statement and in the case of an exception, executes the
     * errorHandler callback function with the input parameter of f that
     * caused the exception as well as the exception.
     *
     * @param f - The function to wrap in a Try
     * @param errorValue - error value to return in the case an exception is thrown.
     * @param errorHandler - the callback errorHandler function
     * @tparam X - the input type of the original function
     * @tparam Y - the output type of the original function
     * @return - a new function that wraps the original function in a Try,
     *         executes the callback if there is an exception and returns
     *         the supplied errorValue.
     */
    def tryCatchAndHandle[X: ClassTag, Y: ClassTag](f: X => Y,
                                                    errorValue: Y,
                                                    errorHandler: errorHandlerFn[X]): X => Y = {
        // errorHandler has already run inside tryCatchResult, so this step only chooses between
        // f's value and errorValue. The handler is not called a second time.
        tryCatchResult[X, Y](f, errorHandler).andThen[Y]((tcr: TryCatchResultWithInput[X, Y]) => {
            tcr.getResult(errorValue)
        })
    }

    /**
     * Returns a binary function that executes the supplied binary function f in a
     * Try statement and in the case of an exception, executes the
     * errorHandler callback function with the input parameter tuple of f that
     * caused the exception as well as the exception.
     *
     * @param f - The function to wrap in a Try
     * @param errorValue - error value to return in the case an exception is thrown.
     * @param errorHandler - the callback errorHandler function
     * @tparam X - the input and output type of the original function
     * @return - a new function that wraps the original function in a Try,
     *         executes the callback if there is an exception and returns
     *         the supplied errorValue.
     */
    def tryCatchAndHandle[X: ClassTag](f: (X, X) => X,
                                       errorValue: X,
                                       errorHandler: errorHandlerFn[(X, X)]): (X, X) => X = {
        // The binary function is tupled so that the single-argument wrapper can report both
        // arguments. For example, if f(a, b) throws t, errorHandler receives ((a, b), t).
        // Untupling restores the two-argument shape that reduce or fold style callers expect.
        Function.untupled(
            tryCatchResult[(X, X), X](f.tupled, errorHandler).andThen[X]((tcr: TryCatchResultWithInput[(X, X), X]) => {
                tcr.getResult(errorValue)
            })
        )
    }

    /**
     * Returns a binary function that executes the supplied binary function f in a
     * Try statement and in the case of an exception, executes the
     * errorHandler callback function with the input parameter tuple of f that
     * caused the exception as well as the exception.
     *
     * @param f - The function to wrap in a Try
     * @param errorValue - error value to return in the case an exception is thrown.
     * @param errorHandler - the callback errorHandler function
     * @tparam X - the first input parameter and the output type of the original function
     * @tparam Y - the second input parameter type
     * @return - a new function that wraps the original function in a Try,
     *         executes the callback if there is an exception and returns
     *         the supplied errorValue.
     */
    def tryCatchAndHandle[X: ClassTag, Y: ClassTag](f: (X, Y) => X,
                                                    errorValue: X,
                                                    errorHandler: errorHandlerFn[(X, Y)]): (X, Y) => X = {
        // The arguments are tupled and untupled here for the same reason as the (X, X) overload.
        // The handler receives the pair (X, Y) as one input.
        Function.untupled(
            tryCatchResult[(X, Y), X](f.tupled, errorHandler).andThen[X]((tcr: TryCatchResultWithInput[(X, Y), X]) => {
                tcr.getResult(errorValue)
            })
        )
    }

}
